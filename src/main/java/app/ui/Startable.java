/*
 * Requires implementers to provide onStart, a void method without parameters.
 */
package app.ui;

public interface Startable {

    void onStart();
}
