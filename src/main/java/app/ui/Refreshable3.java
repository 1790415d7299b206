/*
 * Declares refresh3(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Refreshable3 {
    void refresh3();
}
