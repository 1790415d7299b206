/*
 * Declares a single no-argument callback, onBind, with no return value.
 */
package app.ui;

public interface Bindable {

    void onBind();
}
