/*
 * Declares one no-argument void method, onShow, for implementers to supply.
 */
package app.ui;

public interface Showable {

    void onShow();
}
