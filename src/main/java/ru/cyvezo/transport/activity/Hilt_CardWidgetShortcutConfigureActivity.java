package ru.cyvezo.transport.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui2.CardWidgetShortcutConfigureActivityInjector;

import s1.b_2;

/**
 * Abstract base that owns one lazily created component holder for the shortcut configure screen.
 */
public abstract class Hilt_CardWidgetShortcutConfigureActivity extends AppCompatActivity implements b_2 {
   public volatile dagger.hilt.android.internal.managers.a_2 componentManager;
   public final Object componentManagerLock;
   public boolean injected;

   public Hilt_CardWidgetShortcutConfigureActivity() {
      this.componentManagerLock = new Object();
      this.injected = false;
      this.o(new CardWidgetShortcutConfigureActivityInjector(this));
   }

   @Override
   public final Object b() {
      // Checked once outside the lock for speed and again inside it, so only one holder is ever
      // stored even when callers race.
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
      // The superclass factory is passed through so plain view models still resolve when the graph
      // does not supply them.
      return p1.a_2.a(this, super.getDefaultViewModelProviderFactory());
   }
}
