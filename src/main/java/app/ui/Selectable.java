/*
 * Declares one no-argument void callback, onSelect, for implementers.
 */
package app.ui;

public interface Selectable {

    void onSelect();
}
