/*
 * Hilt wiring for a BaseActivity subclass: the constructor registers a FastPayActivityInjector as
 * a context-available listener. The activity component is created lazily under a lock on first
 * request and then shared by every later call.
 */
package ru.cyvezo.transport.activity;

import androidx.lifecycle.ViewModelProvider;

import app.ui2.FastPayActivityInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_FastPayActivity extends BaseActivity implements GeneratedComponentManager<Object> {
   public volatile ActivityComponentManager componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_FastPayActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.addOnContextAvailableListener(new FastPayActivityInjector(this));
   }

   @Override
   public final Object generatedComponent() {
      // Fast path without the lock; volatile makes a manager set by another thread visible here.
      if (this.componentManager == null) {
         Object lock = this.componentManagerLock;
         synchronized (lock) {
            if (this.componentManager == null) {
               this.componentManager = new ActivityComponentManager(this);
            }
         }
      }

      return this.componentManager.generatedComponent();
   }

   @Override
   public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      // Wraps the factory BaseActivity would supply, so Hilt's factory is the one used to create
      // view models.
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }
}
