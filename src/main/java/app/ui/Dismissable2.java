/*
 * Declares dismiss(), a single no-argument method implementers must provide.
 */
package app.ui;

public interface Dismissable2 {
    void dismiss();
}
