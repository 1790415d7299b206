/*
 * Declares one argument-less void method, close3, that implementing classes must provide.
 */
package app.ui;

public interface Closeable2 {
    void close3();
    
}
