/*
 * Extends PlaceholderFragment so the fragment hands out a Hilt-wrapped context and calls
 * initialize on its component once. Each onAttach overload runs initContext before injectOnce.
 * getContext and the inflater override read the same per-instance wrapper, and the injected flag
 * is shared between both attach paths.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

/** Base Fragments that users can extend to get members injected. */
public abstract class HiltActivityLikeFragmentB extends PlaceholderFragment {
  public ViewComponentManager.FragmentContextWrapper contextWrapper;
  public boolean hasParentContext;
  public boolean injected = false;

  private void initContext() {
    // Only a null wrapper triggers construction, so the wrapper and flag stay as sampled from the
    // first context.
    if (contextWrapper == null) {
      contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
      hasParentContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final void injectOnce() {
    // The flag is flipped before the call, so whichever overload runs second skips initialize. The
    // cast throws ClassCastException if the component is not Initializable.
    if (!injected) {
      injected = true;
      ((Initializable) generatedComponent()).initialize();
    }
  }

  @Override
  public final Context getContext() {
    // Returns null when the host context is null and the flag is false, as before attach;
    // otherwise it returns the wrapper.
    if (super.getContext() == null && !hasParentContext) {
      return null;
    }
    initContext();
    return contextWrapper;
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    initContext();
    injectOnce();
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater localInflater = super.onGetLayoutInflater(savedInstanceState);
    return localInflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(localInflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // The previous wrapper is captured before initContext, so a first attach sees null; a later
    // attach with another activity fails checkState.
    ViewComponentManager.FragmentContextWrapper previousContext = contextWrapper;
    dagger.hilt.internal.Preconditions.checkState(
            previousContext == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(previousContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments"
                    + " should not be retained."
    );
    initContext();
    injectOnce();
  }
}
