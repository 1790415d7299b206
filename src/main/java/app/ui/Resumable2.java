/*
 * Declares one argument-less void method, ready, that implementing classes must provide.
 */
package app.ui;

public interface Resumable2 {
    void ready();

}
