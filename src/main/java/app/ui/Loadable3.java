/*
 * Declares load(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Loadable3 {
    void load();
}
