/*
 * Declares one argument-less void method, restore, that implementing classes must provide.
 */
package app.ui;

public interface Restorable {
    void restore();

}
