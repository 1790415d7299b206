/*
 * Declares one no-argument void callback, onValidate, for implementers.
 */
package app.ui;

public interface Validatable {

    void onValidate();
}
