package ru.cyvezo.transport;

import android.app.Application;

/**
 * Base for the application class that builds the component manager and injects App once.
 */
public abstract class Hilt_App extends Application implements s1.b_2 {
    public boolean injected = false;
    /**
     * Created eagerly with the instance, so b() can be called without locking.
     */
    public final dagger.hilt.android.internal.managers.d_2 componentManager = new dagger.hilt.android.internal.managers.d_2(new dagger.hilt.android.internal.managers.e_2() {});

    @Override
    public final Object b() {
        // Hands out the application-level component that the injector cast in onCreate relies on.
        return componentManager.b();
    }

    @Override
    public void onCreate() {
        // The flag keeps a second onCreate call from injecting the fields again.
        if (!injected){
            injected = true;
            ((AppInjector) b()).inject((App) this);
        }
        // Injection runs before super.onCreate, so the fields are set before any subclass code
        // that follows it.
        super.onCreate();
    }
}
