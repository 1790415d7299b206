/*
 * Declares one argument-less void method, dismiss2, that implementing classes must provide.
 */
package app.ui;

public interface Dismissable {
    void dismiss2();

}
