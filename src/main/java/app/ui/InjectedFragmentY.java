/*
 * Ties a plain androidx Fragment to Hilt. It keeps one lazily created FragmentComponentManager and
 * one context wrapper made from the host context. It also returns a Hilt-wrapped clone of each
 * layout inflater and a view-model factory from Hilt's DefaultViewModelFactories. Either onAttach
 * overload calls super and prepares the wrapper. Then, on the first attach only, it casts the
 * component to Refreshable and calls onRefresh. The instance has to be a PaymethodListFragment for
 * the cast beside that call to succeed. All overrides are final.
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

public abstract class InjectedFragmentY extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
	public ViewComponentManager.FragmentContextWrapper contextWrapper;
	public boolean hasContext;
	public volatile FragmentComponentManager componentManager;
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

	/**
	 * Returns null only when there is no base context and hasContext is false; otherwise it
	 * returns the wrapper, building it if needed.
	 */
	@Override
	public final Context getContext() {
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
		// For an activity host, this super call reaches onAttach(Activity) first, so the steps
		// that follow usually find the wrapper built and injection done.
		super.onAttach(context);
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			injected = true;
			Refreshable injector = (Refreshable) (generatedComponent());
			PaymethodListFragment temp = (PaymethodListFragment) this;
			injector.onRefresh();
		}
	}

	@Override
	public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
		// Each call wraps the superclass inflater anew with this fragment; the result does not use
		// the contextWrapper field.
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
			Refreshable injector = (Refreshable) (generatedComponent());
			PaymethodListFragment temp = (PaymethodListFragment) this;
			injector.onRefresh();
		}
	}
}
