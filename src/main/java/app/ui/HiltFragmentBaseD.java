/*
 * Hilt base fragment that keeps its own component manager, context wrapper and one-time injection.
 * generatedComponent() creates a FragmentComponentManager under a lock on first call and returns
 * its component. Both onAttach overloads cache the wrapper through initContext and then run
 * injectOnce, which casts the component to Showable and calls onShow. getContext() returns the
 * cached wrapper, onGetLayoutInflater clones the inflater around a fresh wrapper, and
 * getDefaultViewModelProviderFactory layers Hilt's fragment factory over the superclass default.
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

public abstract class HiltFragmentBaseD extends Fragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Volatile so that the null check done outside the lock in generatedComponent() sees a fully
     * built manager once it is assigned.
     */
    public volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
    public final Object lock = new Object();
    public ViewComponentManager.FragmentContextWrapper contextWrapper;
    public boolean hasParentContext;
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: after the first creation, calls skip the lock; the inner check
        // keeps threads that raced past the outer one from creating a second manager.
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    public final void initContext() {
        if (contextWrapper == null) {
            Context parentContext = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(parentContext, this);
            hasParentContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Context getContext() {
        // hasParentContext turns true only inside initContext, so a detached fragment that never
        // built a wrapper gets null here.
        if (super.getContext() == null && !hasParentContext) {
            return null;
        }
        initContext();
        return contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initContext();
        injectOnce();
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
        // No cached wrapper means first attach and passes; on a re-attach the wrapper must resolve
        // to this same activity, or checkState throws.
        dagger.hilt.internal.Preconditions.checkState(wrapper == null || dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initContext();
        injectOnce();
    }

    private void injectOnce() {
        // Both onAttach overloads call here; the flag limits the lookup and the onShow call to one
        // run per instance, and a throw is not retried.
        if (!injected) {
            injected = true;
            Showable showable = (Showable) generatedComponent();
            WebServiceFragment webServiceFragment = (WebServiceFragment) this;
            showable.onShow();
        }
    }
    
}
