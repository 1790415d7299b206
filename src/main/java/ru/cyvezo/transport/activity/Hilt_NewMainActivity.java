/*
 * Hilt wiring for a BaseActivity subclass: a NewMainActivityInjector is registered in the
 * constructor to run once a context is available. generatedComponent builds the
 * ActivityComponentManager on first call and reuses it afterwards, and
 * getDefaultViewModelProviderFactory routes through Hilt.
 */
package ru.cyvezo.transport.activity;

import androidx.lifecycle.ViewModelProvider;

import app.ui2.NewMainActivityInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_NewMainActivity extends BaseActivity implements GeneratedComponentManager<Object> {
   public volatile ActivityComponentManager componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_NewMainActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.addOnContextAvailableListener(new NewMainActivityInjector(this));
   }

   @Override
   public final Object generatedComponent() {
      // Checked twice, outside and inside the lock, so the manager is built at most once per
      // instance even if threads race.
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
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }
}
