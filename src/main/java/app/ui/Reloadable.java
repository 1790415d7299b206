/*
 * Declares one argument-less void method, reload, that implementing classes must provide.
 */
package app.ui;

public interface Reloadable {
    void reload();
    
}
