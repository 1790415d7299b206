package ru.cyvezo.transport;

import android.app.Service;

/**
 * Base for the card service; its component manager is built lazily and then reused.
 */
public abstract class Hilt_CardService extends Service implements s1.b_2 {
    /**
     * Volatile so the double-checked lock in b() publishes a fully built manager to other threads.
     */
    public volatile dagger.hilt.android.internal.managers.g_2 componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    @Override
    public final Object b() {
        // First check without the lock keeps the common path cheap once the manager exists.
        if (componentManager == null) {
            synchronized (componentLock) {
                // Second check under the lock stops two threads from each building a manager.
                if (componentManager == null) {
                    componentManager = new dagger.hilt.android.internal.managers.g_2(this);
                }
            }
        }
        // Every caller gets its component from the single manager instance.
        return componentManager.b();
    }

    @Override
    public final void onCreate() {
        // The guard makes injection happen at most once per service instance.
        if (!injected) {
            injected = true;
            ((CardServiceInjector2) b()).inject((CardService) this);
        }
        // Fields are injected before super.onCreate, so they are ready for the rest of startup.
        super.onCreate();
    }
}
