/*
 * Base class that connects an AppCompatActivity to Dagger Hilt. Its constructor registers a
 * CardWidgetConfigureActivityInjector as a context-available listener. generatedComponent lazily
 * builds one ActivityComponentManager per instance and returns that manager's component, and the
 * default view-model factory is passed through Hilt's DefaultViewModelFactories.
 */
package ru.cyvezo.transport.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui2.CardWidgetConfigureActivityInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_CardWidgetConfigureActivity extends AppCompatActivity implements GeneratedComponentManager<Object> {
   public volatile ActivityComponentManager componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_CardWidgetConfigureActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.addOnContextAvailableListener(new CardWidgetConfigureActivityInjector(this));
   }

   @Override
   public final Object generatedComponent() {
      // Double-checked locking: the unlocked check on the volatile field skips the lock once the
      // manager exists, and the recheck inside the lock keeps racing threads from creating two
      // managers.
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
