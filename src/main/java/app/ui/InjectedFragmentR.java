/*
 * Puts a plain androidx Fragment under Hilt. generatedComponent creates the
 * FragmentComponentManager once and reuses it, and initContextWrapper wraps the host context the
 * first time it runs. Each inflater is cloned into a Hilt wrapper, and view models come from
 * Hilt's factory. Every override is final. Each onAttach overload calls super, then
 * initContextWrapper, then on the first attach casts the component to Stoppable2 and calls stop.
 * The concrete type must be PurchaseFragment, or the cast throws ClassCastException.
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

public abstract class InjectedFragmentR extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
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
			// Taken from Hilt's flag when the wrapper is created; true keeps getContext returning
			// the wrapper after the base context is gone.
			hasContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
		}
	}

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
		// When the host is an activity, this super call already runs onAttach(Activity), so the
		// wrapper step and injection below are then no-ops.
		super.onAttach(context);
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			injected = true;
			Stoppable2 injector = (Stoppable2) (generatedComponent());
			PurchaseFragment temp = (PurchaseFragment) this;
			injector.stop();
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
			// Reference comparison: the activity found from the existing wrapper must be the same
			// object as the one now attaching.
			sameActivity = FragmentComponentManager.findActivity(wrapper) == activity;
		}
		dagger.hilt.internal.Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			injected = true;
			Stoppable2 injector = (Stoppable2) (generatedComponent());
			PurchaseFragment temp = (PurchaseFragment) this;
			injector.stop();
		}
	}
}
