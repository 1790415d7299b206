/*
 * Runs a one-time setup when the fragment attaches: it builds a wrapped context, then casts the
 * component from generatedComponent() to FragmentInjector and calls inject(). generatedComponent()
 * lazily creates one FragmentComponentManager per instance under a lock. getContext() and
 * onGetLayoutInflater() hand out wrapper contexts made by
 * FragmentComponentManager.createContextWrapper instead of the host's plain context. The shared
 * fields contextWrapper, hasBaseContext and injected make the wrapper and the inject() call happen
 * once per instance, whichever onAttach overload runs first. The instance must be a
 * SignupConfirmFragment, since both attach paths cast this to that class.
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
 * Base fragment that provides Hilt dependency injection via {@link FragmentComponentManager}.
 */
public abstract class HiltFragment extends Fragment implements GeneratedComponentManager {

    // Volatile field for double-checked locking of the component manager
    public volatile FragmentComponentManager componentManager;
    /**
     * Dedicated monitor used only in generatedComponent(); it guards creation of componentManager,
     * not later reads.
     */
    public final Object componentLock = new Object();

    public ViewComponentManager.FragmentContextWrapper contextWrapper;
    /**
     * True when FragmentGetContextFix reports the fix disabled for the base context; getContext()
     * then keeps returning the cached wrapper even after the base context is null.
     */
    public boolean hasBaseContext;
    public boolean injected = false;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        if (!injected) {
            // Set before the casts, so a failing cast still leaves it true and later attaches skip
            // injection.
            injected = true;
            FragmentInjector entryPoint = (FragmentInjector) generatedComponent();
            SignupConfirmFragment fragment = (SignupConfirmFragment) this;
            entryPoint.inject();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
        // A null wrapper means this is the first attach and passes; otherwise the wrapper's
        // activity must be the one attaching now, so reattaching this instance to a different
        // activity fails the check.
        boolean isValid = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
        Preconditions.checkState(isValid,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        ensureContextWrapper();
        if (!injected) {
            injected = true;
            FragmentInjector entryPoint = (FragmentInjector) generatedComponent();
            SignupConfirmFragment fragment = (SignupConfirmFragment) this;
            entryPoint.inject();
        }
    }

    @Override
    public final Context getContext() {
        if (super.getContext() == null && !hasBaseContext) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper;
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Builds a new wrapper around the inflater on every call, separate from contextWrapper, so
        // views inflated by this fragment see the wrapper as their context.
        return inflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory so that ViewModels created for this fragment go through the
        // wrapping in DefaultViewModelFactories.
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
            // Reads super.getContext() because this class's getContext() would call back into this
            // method while the wrapper is still null.
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }
}
