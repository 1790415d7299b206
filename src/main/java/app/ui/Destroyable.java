/*
 * Declares one argument-less void method, stop2, that implementing classes must provide.
 */
package app.ui;

public interface Destroyable {
    void stop2();

}
