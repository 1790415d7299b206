/*
 * Called once by Hilt_App.onCreate on the application component, passing the App itself.
 */
package ru.cyvezo.transport;

public interface AppInjector {
    void inject(App instance);
}
