/*
 * Hooks a plain androidx Fragment into Hilt. It builds one FragmentComponentManager per instance
 * on demand, and it wraps the host context and each layout inflater in Hilt FragmentContextWrapper
 * objects. View-model creation goes to Hilt's DefaultViewModelFactories. Both onAttach overloads
 * run initContextWrapper and then injectOnce, so the wrapper exists before the component is used.
 * On the first attach, injectOnce casts the component to Refreshable3 and calls refresh3. The
 * concrete subclass must be a PlaceholderFragment, or the cast there throws ClassCastException.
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

public abstract class InjectedBottomSheetP extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
	public ViewComponentManager.FragmentContextWrapper contextWrapper;
	public boolean hasContext;
	/**
	 * Volatile, so the unlocked null test in generatedComponent sees a fully built manager without
	 * taking componentLock.
	 */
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
			// Read once, when the wrapper is built; while it is false, getContext returns null
			// whenever the fragment has no base context.
			hasContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
		}
	}

	// members are injected only on the first call
	public void injectOnce() {
		if (!injected) {
			// Set before the injector call, so if refresh3 throws, later attaches do not retry it.
			injected = true;
			Refreshable3 injector = (Refreshable3) (generatedComponent());
			PlaceholderFragment temp = (PlaceholderFragment) this;
			injector.refresh3();
		}
	}

	@Override
	public Context getContext() {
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
	public void onAttach(Context context) {
		super.onAttach(context);
		initContextWrapper();
		injectOnce();
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
		return layoutInflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
		boolean sameActivity;
		if (wrapper == null) {
			sameActivity = true;
		} else {
			sameActivity = FragmentComponentManager.findActivity(wrapper) == activity;
		}
		// The first attach passes because no wrapper exists yet; a later attach to an activity
		// other than the wrapper's fails this check.
		dagger.hilt.internal.Preconditions.checkState(sameActivity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
		initContextWrapper();
		injectOnce();
	}
}
