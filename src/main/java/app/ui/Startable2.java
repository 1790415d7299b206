/*
 * Declares one argument-less void method, start, that implementing classes must provide.
 */
package app.ui;

public interface Startable2 {
    void start();
    
}
