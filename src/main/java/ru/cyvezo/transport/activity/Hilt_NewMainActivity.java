package ru.cyvezo.transport.activity;

import androidx.lifecycle.ViewModelProvider;

import app.ui2.NewMainActivityInjector;

import s1.b_2;

/**
 * Abstract base for the main screen; it lazily holds one component holder per activity instance.
 */
public abstract class Hilt_NewMainActivity extends BaseActivity implements b_2 {
   public volatile dagger.hilt.android.internal.managers.a_2 componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_NewMainActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.o(new NewMainActivityInjector(this));
   }

   @Override
   public final Object b() {
      // Double-checked locking on a private lock object; dropping the inner check would allow two
      // holders to be created.
      if (this.componentManager == null) {
         Object lock = this.componentManagerLock;
         synchronized (lock) {
            if (this.componentManager == null) {
               this.componentManager = new dagger.hilt.android.internal.managers.a_2(this);
            }
         }
      }

      return this.componentManager.b();
   }

   @Override
   public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
      // Keeps the superclass factory as the fallback inside the injection-aware factory.
      return p1.a_2.a(this, super.getDefaultViewModelProviderFactory());
   }
}
