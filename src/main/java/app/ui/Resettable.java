/*
 * Declares a single no-argument reset() method that returns nothing.
 */
package app.ui;

public interface Resettable {
    void reset();
}
