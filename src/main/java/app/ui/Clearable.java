/*
 * Declares one argument-less void method, clearCache, for implementing classes to supply.
 */
package app.ui;

public interface Clearable {
    void clearCache();
    
}
