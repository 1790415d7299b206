/*
 * Declares one argument-less void method, update2, that implementing classes must provide.
 */
package app.ui;

public interface Updatable {
    void update2();
    
}
