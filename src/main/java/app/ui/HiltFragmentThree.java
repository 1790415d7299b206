/*
 * A fragment base on PlaceholderFragment that wraps the host context in a cached
 * FragmentContextWrapper on attach. Through injectOnce it then makes one call, onStop(), on the
 * inherited component object cast to Stoppable. getContext and onGetLayoutInflater return wrapped
 * contexts in place of the raw host context.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

/**
 * Same wrapping as the other Hilt fragments, but the component comes from generatedComponent() in
 * PlaceholderFragment.
 */
public abstract class HiltFragmentThree extends PlaceholderFragment {
  public ViewComponentManager.FragmentContextWrapper contextWrapper10;

  public boolean contextChecked;

  /**
   * Set before the component call. injectOnce therefore acts at most once per instance even when
   * both onAttach overloads run, and a call that throws is not retried.
   */
  public boolean injected = false;

  @Override
  public final void injectOnce() {
    if (!injected) {
      injected = true;
      ((Stoppable) generatedComponent()).onStop();
    }
  }

  @Override
  public final Context getContext() {
    // Without a host context this returns null, unless the flag stored by initContextWrapper4 was
    // true. In that case the wrapper cached earlier is returned.
    if (super.getContext() == null && !contextChecked) {
      return null;
    }
    initContextWrapper4();
    return contextWrapper10;
  }

  private void initContextWrapper4() {
    if (contextWrapper10 == null) {
      Context baseContext = super.getContext();
      contextWrapper10 = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(baseContext, this);
      contextChecked = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    initContextWrapper4();
    injectOnce();
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
    return result.cloneInContext(
        (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(result, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails with the given message if a wrapper already exists for a different activity than the
    // one attaching.
    dagger.hilt.internal.Preconditions.checkState(contextWrapper10 == null
        || FragmentComponentManager.findActivity(contextWrapper10) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments "
        + "should not be retained.");
    initContextWrapper4();
    injectOnce();
  }
}
