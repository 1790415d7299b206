/*
 * Attaches Hilt to a plain androidx Fragment through four pieces: a lazily built
 * FragmentComponentManager, a context wrapper created once from the host context, a wrapped
 * inflater per onGetLayoutInflater call, and Hilt's view-model factory. Both onAttach overloads
 * call super and build the wrapper. On the first attach only, they cast the component to Clearable
 * and call clearCache. getContext depends on the wrapper and on the hasContext value that
 * initContextWrapper sets, so it returns null until the fragment has a base context. All overrides
 * are final.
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

/**
 * Hilt base requiring a NameFragment subclass, the type cast to on first attach.
 */
public abstract class InjectedFragmentJ extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
	public ViewComponentManager.FragmentContextWrapper contextWrapper;
	public boolean hasContext;
	public volatile FragmentComponentManager componentManager;
	/**
	 * Monitor used only for the one-time creation of componentManager in generatedComponent.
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
			// Evaluated a single time, along with the wrapper; getContext reads it to decide
			// whether a detached fragment still returns the wrapper.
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
		super.onAttach(context);
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			// Flagged before clearCache is called, so an exception there is not retried on a later
			// attach.
			injected = true;
			Clearable injector = (Clearable) (generatedComponent());
			NameFragment temp = (NameFragment) this;
			injector.clearCache();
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
		// Guards against reattaching to another activity: the first attach has no wrapper and
		// passes, and later ones must match the wrapper's activity.
		dagger.hilt.internal.Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
		initContextWrapper();
		// members are injected only on the first attach
		if (!injected) {
			injected = true;
			Clearable injector = (Clearable) (generatedComponent());
			NameFragment temp = (NameFragment) this;
			injector.clearCache();
		}
	}
}
