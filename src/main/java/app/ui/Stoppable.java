/*
 * Declares a single void callback, onStop, taking no arguments.
 */
package app.ui;

public interface Stoppable {

    void onStop();
}
