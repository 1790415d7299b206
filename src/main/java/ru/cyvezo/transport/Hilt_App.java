/*
 * Application base that builds the app-wide component on demand and injects the App subclass with
 * it during onCreate. The componentManager wraps a supplier that constructs AppComponentImpl from
 * a ContextModule holding this application, and generatedComponent() delegates to that manager.
 */
package ru.cyvezo.transport;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.internal.GeneratedComponentManager;
import modules.ContextModule;

public abstract class Hilt_App extends Application implements GeneratedComponentManager<Object> {
    public boolean injected = false;
    /**
     * Created eagerly with the instance, so generatedComponent() can be called without locking.
     */
    public final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            // Builds the application component once, on the first generatedComponent() call.
            return new AppComponentImpl(new ContextModule(Hilt_App.this));
        }
    });

    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }

    /**
     * The injected flag makes a repeated onCreate skip injection; injection runs before
     * super.onCreate(), and the cast to App throws ClassCastException if this object is not an
     * App.
     */
    @Override
    public void onCreate() {
        if (!injected){
            injected = true;
            ((AppInjector) generatedComponent()).inject((App) this);
        }
        super.onCreate();
    }
}
