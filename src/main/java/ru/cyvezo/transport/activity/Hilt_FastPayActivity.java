package ru.cyvezo.transport.activity;

import androidx.lifecycle.ViewModelProvider;

import app.ui2.FastPayActivityInjector;

import s1.b_2;

/**
 * Extends BaseActivity rather than AppCompatActivity, so any setup done there happens before this
 * class's own work.
 */
public abstract class Hilt_FastPayActivity extends BaseActivity implements b_2 {
   public volatile dagger.hilt.android.internal.managers.a_2 componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_FastPayActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.o(new FastPayActivityInjector(this));
   }

   @Override
   public final Object b() {
      // Lock-free fast path; the volatile read means a holder published by another thread is seen
      // fully built.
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
      // The default factory is decorated rather than replaced, so the superclass factory stays the
      // fallback.
      return p1.a_2.a(this, super.getDefaultViewModelProviderFactory());
   }
}
