/*
 * Declares reset2(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Resettable4 {
    void reset2();
}
