/*
 * Declares one argument-less void method, reset3, that implementing classes must provide.
 */
package app.ui;

public interface Resettable3 {
    void reset3();
    
}
