/*
 * Declares a single void callback, onResume, taking no arguments.
 */
package app.ui;

public interface Resumable {

    void onResume();
}
