/*
 * Declares one argument-less void method, refresh2, that implementing classes must provide.
 */
package app.ui;

public interface Refreshable2 {
    void refresh2();
    
}
