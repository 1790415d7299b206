/*
 * Service base that lazily creates its ServiceComponentManager and injects the CardService
 * subclass from it in onCreate. generatedComponent() creates the manager at most once under
 * componentLock, and onCreate casts the component to CardServiceInjector2 before calling inject.
 */
package ru.cyvezo.transport;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_CardService extends Service implements GeneratedComponentManager<Object> {
    /**
     * Volatile so the double-checked lock in generatedComponent() publishes a fully built manager to other threads.
     */
    public volatile ServiceComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        // Unlocked fast path; the second null test inside the lock stops two threads that both saw
        // null from creating two managers.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ServiceComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    /**
     * Final, so a subclass cannot skip injection by overriding; injected keeps a repeated call
     * from injecting twice.
     */
    @Override
    public final void onCreate() {
        if (!injected) {
            injected = true;
            ((CardServiceInjector2) generatedComponent()).inject((CardService) this);
        }
        super.onCreate();
    }
}
