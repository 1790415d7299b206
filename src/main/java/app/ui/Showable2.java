/*
 * Declares show(), a single no-argument method implementers must supply.
 */
package app.ui;

public interface Showable2 {
    void show();
}
