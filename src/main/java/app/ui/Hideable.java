/*
 * Requires implementers to provide onHide, a void method without parameters.
 */
package app.ui;

public interface Hideable {

    void onHide();
}
