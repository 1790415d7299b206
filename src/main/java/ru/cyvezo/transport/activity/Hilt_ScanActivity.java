package ru.cyvezo.transport.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui2.ScanActivityInjector;

import s1.b_2;

/**
 * Abstract base for the scan screen that keeps one lazily built component holder.
 */
public abstract class Hilt_ScanActivity extends AppCompatActivity implements b_2 {
   public volatile dagger.hilt.android.internal.managers.a_2 componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_ScanActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.o(new ScanActivityInjector(this));
   }

   @Override
   public final Object b() {
      // The outer check avoids taking the lock once the holder exists, and the inner check makes
      // creation happen only once.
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
      // Passes the stock factory through so view models without injection still resolve.
      return p1.a_2.a(this, super.getDefaultViewModelProviderFactory());
   }
}
