package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.managers.ViewComponentManager$FragmentContextWrapper;

/** Base Fragments that users can extend to get members injected. */
public abstract class HiltFragmentCharlie extends Fragment implements s1.b_2 {
  public ViewComponentManager$FragmentContextWrapper contextWrapper;
  public boolean hasParentContext;

  /**
   * Volatile so a thread that skips the lock in b() sees a fully built manager.
   */
  public volatile dagger.hilt.android.internal.managers.f_2 componentManager;
  public final Object lock = new Object();
  public boolean injected = false;

  @Override
  public final Object b() {
    // Checking before locking keeps the lock out of every call after the manager exists.
    if (componentManager == null) {
      synchronized (lock) {
        // Checked again under the lock so two racing threads cannot each build a manager.
        if (componentManager == null) {
          componentManager = new dagger.hilt.android.internal.managers.f_2(this);
        }
      }
    }
    return componentManager.b();
  }

  public final void initContext() {
    if (contextWrapper == null) {
      contextWrapper =
          new ViewComponentManager$FragmentContextWrapper(super.getContext(), this);
      // Recorded together with the wrapper; getContext reads it once attach has cleared the base
      // context.
      hasParentContext = m1.a_2.a(super.getContext());
    }
  }

  @Override
  public final Context getContext() {
    // Returns null only when there is no base context and none was recorded; otherwise it builds
    // the wrapper lazily.
    if (super.getContext() == null && !hasParentContext) {
      return null;
    }
    initContext();
    return contextWrapper;
  }

  @Override
  public final androidx.lifecycle.n0_2.b_2 getDefaultViewModelProviderFactory() {
    return p1.a_2.b(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    initContext();
    // Both onAttach overloads run this block, and the flag makes pause run once per instance.
    if (!injected) {
      injected = true;
      ((Pausable2) b()).pause();
    }
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // Views inflated from the clone see a context that wraps this fragment.
    return inflater.cloneInContext(
        new ViewComponentManager$FragmentContextWrapper(inflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Read before initContext, which would otherwise fill the field and hide an earlier attach.
    ViewComponentManager$FragmentContextWrapper previousContext = contextWrapper;
    androidx.core.view.e1_2.f(
        previousContext == null
            || dagger.hilt.android.internal.managers.f_2.c(previousContext) == activity,
        "onAttach called multiple times with different Context! "
            + "Hilt Fragments should not be retained.");
    initContext();
    if (!injected) {
      injected = true;
      ((Pausable2) b()).pause();
    }
  }
}
