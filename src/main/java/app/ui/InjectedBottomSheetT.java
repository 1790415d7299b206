/*
 * Gives a Material BottomSheetDialogFragment Hilt wiring. It creates a FragmentComponentManager
 * lazily and builds a context wrapper from the host context. It also returns wrapped layout
 * inflaters and a Hilt view-model factory. Attaching through either onAttach overload prepares the
 * wrapper and then calls injectOnce. On the first pass only, injectOnce casts the component to
 * Finishable and calls finish2. The instance itself must be a BaseFragment3 for that cast to
 * succeed.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class InjectedBottomSheetT extends BottomSheetDialogFragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
	public ViewComponentManager.FragmentContextWrapper contextWrapper;
	public boolean hasContext;
	public volatile FragmentComponentManager componentManager;
	public final Object componentLock = new Object();
	public boolean injected = false;

	/**
	 * Double-checked locking: the outer null test skips the lock once componentManager is set, and
	 * the inner test stops two threads from each creating a manager.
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

	// members are injected only on the first call
	public void injectOnce() {
		if (!injected) {
			injected = true;
			Finishable injector = (Finishable) (generatedComponent());
			BaseFragment3 temp = (BaseFragment3) this;
			injector.finish2();
		}
	}

	@Override
	public Context getContext() {
		// Before the first attach, hasContext is still false, so a detached fragment reports null
		// instead of wrapping a null base context.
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
		// Builds a fresh wrapper around the superclass inflater on every call, separate from the
		// contextWrapper field.
		return layoutInflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
	}

	@Override
	public void onAttach(Activity activity) {
		// Fragment.onAttach(Context) invokes this overload when the host is an activity, so both
		// overloads run in one attach and the injected flag stops the second from injecting again.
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
		injectOnce();
	}
}
