/*
 * Declares a one-method contract: implementers supply onDismiss, which takes and returns nothing.
 */
package app.ui;

public interface Dismissible {

    void onDismiss();
}
