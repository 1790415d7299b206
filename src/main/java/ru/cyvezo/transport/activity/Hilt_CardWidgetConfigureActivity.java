package ru.cyvezo.transport.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui2.CardWidgetConfigureActivityInjector;

import s1.b_2;

/**
 * Base class that gives this activity its own lazily built component holder; the class itself is
 * abstract and must be subclassed.
 */
public abstract class Hilt_CardWidgetConfigureActivity extends AppCompatActivity implements b_2 {
   public volatile dagger.hilt.android.internal.managers.a_2 componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_CardWidgetConfigureActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.o(new CardWidgetConfigureActivityInjector(this));
   }

   @Override
   public final Object b() {
      // Double-checked creation: the volatile field lets later callers skip the lock, and the
      // second null check stops two threads from each building a holder.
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
      // Wraps the default factory so view models can come from the injection graph; the superclass
      // factory is kept as the fallback.
      return p1.a_2.a(this, super.getDefaultViewModelProviderFactory());
   }
}
