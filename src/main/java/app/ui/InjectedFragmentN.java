/*
 * Integrates a plain androidx Fragment with Hilt. It owns one lazily created
 * FragmentComponentManager and wraps the host context and layout inflaters in Hilt
 * FragmentContextWrapper objects. It also supplies a Hilt view-model factory. Both onAttach
 * overloads build the context wrapper and, on the first attach only, cast the component to
 * Updatable and call update2. The instance must be an AttachCardFragment for the accompanying cast
 * to succeed. onAttach(Context) is not final, so a subclass may override it, but it must call
 * super or neither overload's wiring runs.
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

public abstract class InjectedFragmentN extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
	public ViewComponentManager.FragmentContextWrapper contextWrapper;
	public boolean hasContext;
	public volatile FragmentComponentManager componentManager;
	public final Object componentLock = new Object();
	public boolean injected = false;

	/**
	 * Double-checked locking on componentLock; because componentManager is volatile, the first
	 * unlocked check sees a fully constructed manager.
	 */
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
		// Detached and never flagged: returns null rather than a wrapper around a null context.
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
		// members are injected only on the first attach
		if (!injected) {
			// Set ahead of update2, so a failure there is never retried.
			injected = true;
			Updatable injector = (Updatable) (generatedComponent());
			AttachCardFragment temp = (AttachCardFragment) this;
			injector.update2();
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
			Updatable injector = (Updatable) (generatedComponent());
			AttachCardFragment temp = (AttachCardFragment) this;
			injector.update2();
		}
	}
}
