/*
 * Connects an AppCompatActivity subclass to Dagger Hilt. Construction registers a
 * CardWidgetShortcutConfigureActivityInjector to run once a context is available, and the first
 * generatedComponent call builds the ActivityComponentManager that later calls reuse. View models
 * come from a factory that Hilt wraps around the inherited one.
 */
package ru.cyvezo.transport.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui2.CardWidgetShortcutConfigureActivityInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_CardWidgetShortcutConfigureActivity extends AppCompatActivity implements GeneratedComponentManager<Object> {
   public volatile ActivityComponentManager componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_CardWidgetShortcutConfigureActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.addOnContextAvailableListener(new CardWidgetShortcutConfigureActivityInjector(this));
   }

   @Override
   public final Object generatedComponent() {
      if (this.componentManager == null) {
         Object lock = this.componentManagerLock;
         synchronized (lock) {
            if (this.componentManager == null) {
               // Second check under the lock: only the first thread to get here creates the
               // manager.
               this.componentManager = new ActivityComponentManager(this);
            }
         }
      }

      return this.componentManager.generatedComponent();
   }

   @Override
   public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      // The inherited default factory is handed to DefaultViewModelFactories, which returns the
      // factory this activity actually uses.
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }
}
