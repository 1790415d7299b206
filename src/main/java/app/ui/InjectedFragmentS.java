/*
 * Hooks a plain androidx Fragment into Hilt. It lazily creates one FragmentComponentManager and
 * wraps the host context and layout inflaters in Hilt FragmentContextWrapper objects. View models
 * are routed through Hilt's factory. On attach, through either overload, the wrapper is built
 * before the component is used. On the first attach only, the component is cast to Startable3 and
 * start2 is called. The fragment must be a CardIssuePayFragment for the cast there to succeed. All
 * overrides are final.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class InjectedFragmentS extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
	public ViewComponentManager.FragmentContextWrapper contextWrapper;
	public boolean hasContext;
	public volatile FragmentComponentManager componentManager;
	/**
	 * Final lock object; it guards only the creation step, not later calls into the manager.
	 */
	public final Object componentLock = new Object();
	public boolean injected = false;

	@Override
	public final Object generatedComponent() {
		if (componentManager == null) {
			synchronized (componentLock) {
				if (componentManager == null) {
					componentManager = new FragmentComponentManager(this);
				}
			}
		}
		return componentManager.generatedComponent();
	}

	public final void initContextWrapper() {
		if (contextWrapper == null) {
			Context baseContext = super.getContext();
			contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(baseContext, this);
			hasContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
		}
	}

	@Override
	public final Context getContext() {
		// Before any attach, the base context is null and hasContext is false, so this returns
		// null; after an attach with hasContext true, it keeps returning the wrapper once
		// detached.
		if (super.getContext() == null && !hasContext) {
			return null;
		}
		initContextWrapper();
		return contextWrapper;
	}

	@Override
	public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			// Raised before start2 runs, so an exception there does not lead to a retry.
			injected = true;
			Startable3 injector = (Startable3) (generatedComponent());
			CardIssuePayFragment temp = (CardIssuePayFragment) this;
			injector.start2();
		}
	}

	@Override
	public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
		return layoutInflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
		boolean sameActivity;
		if (wrapper == null) {
			sameActivity = true;
		} else {
			sameActivity = FragmentComponentManager.findActivity(wrapper) == activity;
		}
		dagger.hilt.internal.Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			injected = true;
			Startable3 injector = (Startable3) (generatedComponent());
			CardIssuePayFragment temp = (CardIssuePayFragment) this;
			injector.start2();
		}
	}
}
