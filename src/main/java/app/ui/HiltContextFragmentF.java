/*
 * Gives the fragment a cached Hilt FragmentContextWrapper in place of its plain context and
 * performs one-time injection on attach. initContext builds the wrapper from the parent context on
 * first need and keeps it in contextWrapper6 for getContext() to return. Both onAttach overloads
 * build it and then run injectOnce, which casts the inherited generatedComponent() to Loadable2
 * and calls load2.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

/**
 * Hilt context handling for a fragment built on PlaceholderFragment.
 */
public abstract class HiltContextFragmentF extends PlaceholderFragment {
    public boolean hasParentContext;
    public boolean injected = false;
    public ViewComponentManager.FragmentContextWrapper contextWrapper6;

    // Creates the context wrapper on first use.
    private void initContext() {
        if (contextWrapper6 == null) {
            Context parentContext = super.getContext();
            contextWrapper6 = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(parentContext, this);
            hasParentContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }


	@Override
	public final Context getContext() {
		// Null only while the parent context is null and initContext has not yet set
		// hasParentContext; after that the cached wrapper is returned.
		if (super.getContext() == null && !hasParentContext) {
			return null;
		}
		initContext();
		return contextWrapper6;
	}

    @Override
    public final void onAttach(Context context){
        super.onAttach(context);
        initContext();
        injectOnce();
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
        ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper6;
        // Passes on first attach since no wrapper is cached; a re-attach whose activity differs
        // from the one the cached wrapper resolves to makes checkState throw.
        dagger.hilt.internal.Preconditions.checkState(wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initContext();
        injectOnce();
    }

    @Override
    public final void injectOnce() {
        // The flag is set before the casts, so a failing cast or load2 is not retried, and the
        // second onAttach call does nothing.
        if (!injected) {
            injected = true;
            Loadable2 loadable2 = (Loadable2) generatedComponent();
            NewsListFragment newsListFragment = (NewsListFragment) this;
            loadable2.load2();
        }
    }
    
}
