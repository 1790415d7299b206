/*
 * Declares a single void callback, onLoad, taking no arguments.
 */
package app.ui;

public interface Loadable {

    void onLoad();
}
