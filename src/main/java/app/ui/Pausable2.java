/*
 * Declares one argument-less void method, pause, that implementing classes must provide.
 */
package app.ui;

public interface Pausable2 {
    void pause();

}
