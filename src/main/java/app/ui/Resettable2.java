/*
 * Requires implementers to provide onReset, a void method without parameters.
 */
package app.ui;

public interface Resettable2 {

    void onReset();
}
