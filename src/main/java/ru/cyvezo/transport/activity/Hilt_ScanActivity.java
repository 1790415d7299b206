/*
 * Connects an AppCompatActivity subclass to Dagger Hilt: its constructor registers a
 * ScanActivityInjector as a context-available listener. One ActivityComponentManager is created
 * lazily and cached for the instance, and view-model creation goes through Hilt's activity
 * factory.
 */
package ru.cyvezo.transport.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui2.ScanActivityInjector;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class Hilt_ScanActivity extends AppCompatActivity implements GeneratedComponentManager<Object> {
   /**
    * Starts null and is set once in generatedComponent under componentManagerLock, then only read;
    * volatile so other threads see the write.
    */
   public volatile ActivityComponentManager componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_ScanActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.addOnContextAvailableListener(new ScanActivityInjector(this));
   }

   @Override
   public final Object generatedComponent() {
      if (this.componentManager == null) {
         Object lock = this.componentManagerLock;
         synchronized (lock) {
            if (this.componentManager == null) {
               this.componentManager = new ActivityComponentManager(this);
            }
         }
      }

      // By here the manager is non-null, so every call delegates to the same manager.
      return this.componentManager.generatedComponent();
   }

   @Override
   public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
   }
}
