/*
 * Runs a one-time entry-point call when the fragment first attaches. Either onAttach overload
 * builds the cached wrapper context, then casts generatedComponent() to HiltInjectorB, casts this
 * to DeviceListFragment and calls inject(). The injected flag makes this happen once per instance.
 * generatedComponent() lazily creates a single FragmentComponentManager under componentLock, and
 * getContext() and onGetLayoutInflater() expose wrapper contexts in place of the host's plain
 * context. onAttach(Activity) also rejects a second attach to a different activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.internal.Preconditions;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * A fragment base class that participates in Hilt dependency injection.
 */
public abstract class InjectedFragment extends Fragment implements GeneratedComponentManager {

    /**
     * Written once under componentLock and then read without locking; volatile makes the fully
     * built manager visible to threads that skip the lock.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentLock = new Object();

    public ViewComponentManager.FragmentContextWrapper contextWrapper;
    public boolean hasBaseContext;
    public boolean injected = false;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        if (!injected) {
            // Set before the casts, so a failing cast is not retried on a later attach.
            injected = true;
            HiltInjectorB entryPoint = (HiltInjectorB) generatedComponent();
            DeviceListFragment fragment = (DeviceListFragment) this;
            entryPoint.inject();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
        // Passes on the first attach, when there is no wrapper yet, or when the wrapper's activity
        // is the one attaching now.
        boolean isValid = wrapper == null
                || FragmentComponentManager.findActivity(wrapper) == activity;
        Preconditions.checkState(isValid,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        if (!injected) {
            injected = true;
            HiltInjectorB entryPoint = (HiltInjectorB) generatedComponent();
            DeviceListFragment fragment = (DeviceListFragment) this;
            entryPoint.inject();
        }
    }

    @Override
    public final Context getContext() {
        // Null only when the base context is gone and hasBaseContext is false; otherwise the
        // cached wrapper, created here if needed.
        if (super.getContext() == null && !hasBaseContext) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper;
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory so that ViewModels for this fragment are created through the
        // DefaultViewModelFactories wrapping.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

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

    public final void ensureContextWrapper() {
        if (contextWrapper == null) {
            // Uses super.getContext() because this class's getContext() would call back into this
            // method while the wrapper is still null.
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }
}
