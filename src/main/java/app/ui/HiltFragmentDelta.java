/*
 * Provides a fragment base with a lazily created Hilt component, a wrapped context, and a one-time
 * pause2 call on the component. Each onAttach overload runs initContext before casting
 * generatedComponent() to Pausable3 and calling pause2 while injected is false. The wrapper must
 * exist before getContext or the attach check reads it, and the flag keeps the injection step to
 * one call.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

/** Base Fragments that users can extend to get members injected. */
public abstract class HiltFragmentDelta extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
  public ViewComponentManager.FragmentContextWrapper contextWrapper;
  public boolean hasParentContext;

  /**
   * Volatile so a thread that skips the lock in generatedComponent() sees a fully built manager.
   */
  public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
  public final Object lock = new Object();
  public boolean injected = false;

  /**
   * After the first creation the unlocked test lets callers skip synchronization; the locked
   * recheck resolves a race into one manager.
   */
  @Override
  public final Object generatedComponent() {
    if (componentManager == null) {
      synchronized (lock) {
        if (componentManager == null) {
          componentManager = new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
        }
      }
    }
    return componentManager.generatedComponent();
  }

  /**
   * Repeated calls are no-ops once the wrapper exists, so it stays tied to the first host context.
   */
  public final void initContext() {
    if (contextWrapper == null) {
      contextWrapper =
          (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
      hasParentContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final Context getContext() {
    if (super.getContext() == null && !hasParentContext) {
      return null;
    }
    initContext();
    return contextWrapper;
  }

  /**
   * Hilt's fragment factory receives the inherited default factory as its delegate.
   */
  @Override
  public final androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    initContext();
    // Both overloads check this flag, and it is set before pause2, so a second attach path does
    // not repeat the call.
    if (!injected) {
      injected = true;
      ((Pausable3) generatedComponent()).pause2();
    }
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return inflater.cloneInContext(
        (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // The wrapper is taken before initContext, so null means a first attach; otherwise the
    // activity found from it must equal the new one.
    ViewComponentManager.FragmentContextWrapper previousContext = contextWrapper;
    dagger.hilt.internal.Preconditions.checkState(
        previousContext == null
            || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(previousContext) == activity,
        "onAttach called multiple times with different Context! "
            + "Hilt Fragments should not be retained.");
    initContext();
    if (!injected) {
      injected = true;
      ((Pausable3) generatedComponent()).pause2();
    }
  }
}
