/*
 * Declares one argument-less void method, finish2, that implementing classes must provide.
 */
package app.ui;

public interface Finishable {
    void finish2();

}
