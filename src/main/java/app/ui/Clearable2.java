/*
 * Declares clear(), a single no-argument method for implementers to supply.
 */
package app.ui;

public interface Clearable2 {
    void clear();
}
