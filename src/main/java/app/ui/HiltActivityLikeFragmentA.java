package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.ViewComponentManager$FragmentContextWrapper;

/** Base Fragments that users can extend to get members injected. */
public abstract class HiltActivityLikeFragmentA extends BaseNewsIconFragment {
  public ViewComponentManager$FragmentContextWrapper contextWrapper;
  public boolean hasParentContext;
  /**
   * Guards injectOnce so both onAttach overloads trigger start3 only once.
   */
  public boolean injected = false;

  private void initContext() {
    if (contextWrapper == null) {
      contextWrapper = new ViewComponentManager$FragmentContextWrapper(super.getContext(), this);
      // Recorded together with the wrapper; getContext reads it once attach has cleared the base
      // context.
      hasParentContext = m1.a_2.a(super.getContext());
    }
  }

  @Override
  public final void injectOnce() {
    if (!injected) {
      injected = true;
      ((Startable4) b()).start3();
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
  public void onAttach(Context context) {
    super.onAttach(context);
    initContext();
    // The context must be set up first, so that the component call sees the wrapper.
    injectOnce();
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater localInflater = super.onGetLayoutInflater(savedInstanceState);
    // Views inflated from the clone see a context that wraps this fragment.
    return localInflater.cloneInContext(new ViewComponentManager$FragmentContextWrapper(localInflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Read before initContext, which would otherwise fill the field and hide an earlier attach.
    ViewComponentManager$FragmentContextWrapper previousContext = contextWrapper;
    androidx.core.view.e1_2.f(
            previousContext == null || dagger.hilt.android.internal.managers.f_2.c(previousContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments"
                    + " should not be retained."
    );
    initContext();
    injectOnce();
  }
}
