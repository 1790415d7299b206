/*
 * Declares one argument-less void method, save, that implementing classes must provide.
 */
package app.ui;

public interface Saveable {
    void save();

}
