/*
 * Runs a one-time setup when the fragment attaches, with the concrete steps chosen by the
 * componentIndex fixed at construction. Both onAttach overloads call the superclass, build the
 * cached contextWrapper through one of the ensureContext helpers, then call injectOnce().
 * injectOnce() casts generatedComponent() to the entry-point type for that index, casts this to
 * the matching concrete fragment class and calls one method on the entry point. getContext()
 * returns the cached wrapper, and onGetLayoutInflater() clones the inflater into a new wrapper
 * context. The fields contextWrapper, hasBaseContext and injected are shared by all branches and
 * make the wrapper and the entry-point call happen once per instance.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.internal.Preconditions;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

/**
 * Base fragment with Hilt injection support.
 */
public abstract class HiltFragmentBase extends BaseFragment3 {

    /**
     * Chooses the entry point and concrete subclass used by injectOnce(). Values 0 to 12 have their
     * own branches, and any other value takes the default branch. Every switch in this class must
     * keep the same mapping.
     */
    public final int componentIndex;

    public ViewComponentManager.FragmentContextWrapper contextWrapper;
    public boolean hasBaseContext;
    public boolean injected = false;

    /**
     * Uses the superclass no-argument constructor; only componentIndex is recorded here, and it
     * cannot change afterwards, so every later switch takes the same branch for this instance.
     */
    public HiltFragmentBase(int componentIndex) {
        super();
        this.componentIndex = componentIndex;
    }

    /**
     * Passes the layout resource on with false as the second superclass argument.
     */
    public HiltFragmentBase(int layoutRes, int componentIndex) {
        super(layoutRes, false);
        this.componentIndex = componentIndex;
    }

    /**
     * Same as the two-argument form except that true is passed as the second superclass argument.
     */
    public HiltFragmentBase(int layoutRes, int componentIndex, int flag) {
        super(layoutRes, true);
        this.componentIndex = componentIndex;
    }

    /**
     * Every branch follows the same order: superclass attach, wrapper creation, then injectOnce().
     * The ensureContext helpers have identical bodies and differ only in name, and their letters
     * do not follow the index: for example componentIndex 10 calls ensureContextC() and
     * componentIndex 2 calls ensureContextG().
     */
    @Override
    public final void onAttach(Context context) {
        switch (componentIndex) {
            // Index 0 pairs with ensureContextA(); injectOnce() then takes its own index-0 branch.
            case 0: { super.onAttach(context); ensureContextA(); injectOnce(); return; }
            case 1: { super.onAttach(context); ensureContextB(); injectOnce(); return; }
            case 2: { super.onAttach(context); ensureContextG(); injectOnce(); return; }
            case 3: { super.onAttach(context); ensureContextH(); injectOnce(); return; }
            case 4: { super.onAttach(context); ensureContextI(); injectOnce(); return; }
            case 5: { super.onAttach(context); ensureContextJ(); injectOnce(); return; }
            case 6: { super.onAttach(context); ensureContextK(); injectOnce(); return; }
            case 7: { super.onAttach(context); ensureContextL(); injectOnce(); return; }
            case 8: { super.onAttach(context); ensureContextM(); injectOnce(); return; }
            case 9: { super.onAttach(context); ensureContextN(); injectOnce(); return; }
            // Index 10 uses ensureContextC(); the letters C, D and E serve indexes 10 to 12.
            case 10: { super.onAttach(context); ensureContextC(); injectOnce(); return; }
            case 11: { super.onAttach(context); ensureContextD(); injectOnce(); return; }
            case 12: { super.onAttach(context); ensureContextE(); injectOnce(); return; }
            // Any index outside 0 to 12, such as -1 or 13, lands here and uses ensureContextF().
            default: { super.onAttach(context); ensureContextF(); injectOnce(); return; }
        }
    }

    /**
     * Adds an activity check before the same wrapper-then-inject sequence as onAttach(Context).
     * Because injectOnce() sets injected on its first run, whichever overload reaches it first
     * makes the entry-point call, and a later call only repeats the wrapper step, which does
     * nothing once the wrapper exists.
     */
    @Override
    public final void onAttach(Activity activity) {
        switch (componentIndex) {
            case 0: {
                super.onAttach(activity);
                // Wrapper left from any earlier attach; null on the first attach.
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                // Null passes; otherwise the activity found through the wrapper must be the one
                // now attaching, so reattaching this instance to a different activity fails.
                boolean isValid = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                // Runs before ensureContextA(), which keeps whatever wrapper already exists, so a
                // wrapper bound to another activity is rejected here instead of being reused.
                Preconditions.checkState(isValid, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextA();
                injectOnce();
                return;
            }
            // Same check as index 0, followed by ensureContextB().
            case 1: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid2 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid2, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextB();
                injectOnce();
                return;
            }
            // Index 2 uses ensureContextG(), matching onAttach(Context).
            case 2: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid3 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid3, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextG();
                injectOnce();
                return;
            }
            // Indexes 3 to 9 continue with helpers H to N in order.
            case 3: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid4 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid4, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextH();
                injectOnce();
                return;
            }
            case 4: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid5 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid5, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextI();
                injectOnce();
                return;
            }
            case 5: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid6 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid6, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextJ();
                injectOnce();
                return;
            }
            case 6: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid7 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid7, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextK();
                injectOnce();
                return;
            }
            case 7: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid8 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid8, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextL();
                injectOnce();
                return;
            }
            case 8: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid9 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid9, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextM();
                injectOnce();
                return;
            }
            case 9: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid10 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid10, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextN();
                injectOnce();
                return;
            }
            // Index 10 uses ensureContextC(), matching onAttach(Context).
            case 10: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid11 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid11, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextC();
                injectOnce();
                return;
            }
            case 11: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid12 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid12, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextD();
                injectOnce();
                return;
            }
            case 12: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid13 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid13, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextE();
                injectOnce();
                return;
            }
            // Default branch for every index outside 0 to 12, using ensureContextF().
            default: {
                super.onAttach(activity);
                ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
                boolean isValid14 = wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity;
                Preconditions.checkState(isValid14, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
                ensureContextF();
                injectOnce();
                return;
            }
        }
    }

    /**
     * Every branch applies one rule: if the base context is present, or hasBaseContext was set
     * when the wrapper was built, return the cached wrapper, creating it first if it is still
     * null; otherwise return null. So the first call with a base context present builds the
     * wrapper even before onAttach has done so.
     */
    @Override
    public final Context getContext() {
        switch (componentIndex) {
            case 0:
                // hasBaseContext lets this branch keep returning the wrapper after the base
                // context has become null.
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextA();
                    return contextWrapper;
                }
                // Reached only when there is no base context and hasBaseContext is false.
                return null;
            case 1:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextB();
                    return contextWrapper;
                }
                return null;
            case 2:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextG();
                    return contextWrapper;
                }
                return null;
            case 3:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextH();
                    return contextWrapper;
                }
                return null;
            case 4:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextI();
                    return contextWrapper;
                }
                return null;
            case 5:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextJ();
                    return contextWrapper;
                }
                return null;
            case 6:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextK();
                    return contextWrapper;
                }
                return null;
            case 7:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextL();
                    return contextWrapper;
                }
                return null;
            case 8:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextM();
                    return contextWrapper;
                }
                return null;
            case 9:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextN();
                    return contextWrapper;
                }
                return null;
            case 10:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextC();
                    return contextWrapper;
                }
                return null;
            case 11:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextD();
                    return contextWrapper;
                }
                return null;
            case 12:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextE();
                    return contextWrapper;
                }
                return null;
            // Same rule for the default indexes, using ensureContextF().
            default:
                if (super.getContext() != null || hasBaseContext) {
                    ensureContextF();
                    return contextWrapper;
                }
                return null;
        }
    }

    /**
     * Every branch does the same work; the switch only keeps the per-index layout used by the
     * other methods. Each call builds a new wrapper from the superclass inflater and this
     * fragment, separate from contextWrapper.
     */
    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        switch (componentIndex) {
            case 0: {
                LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
                // cloneInContext returns a copy bound to the wrapper and leaves the superclass
                // inflater as it is, so layouts inflated by this fragment see the wrapper as their
                // context.
                return inflater.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
            }
            case 1: {
                LayoutInflater inflater2 = super.onGetLayoutInflater(savedInstanceState);
                return inflater2.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater2, this));
            }
            case 2: {
                LayoutInflater inflater3 = super.onGetLayoutInflater(savedInstanceState);
                return inflater3.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater3, this));
            }
            case 3: {
                LayoutInflater inflater4 = super.onGetLayoutInflater(savedInstanceState);
                return inflater4.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater4, this));
            }
            case 4: {
                LayoutInflater inflater5 = super.onGetLayoutInflater(savedInstanceState);
                return inflater5.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater5, this));
            }
            case 5: {
                LayoutInflater inflater6 = super.onGetLayoutInflater(savedInstanceState);
                return inflater6.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater6, this));
            }
            case 6: {
                LayoutInflater inflater7 = super.onGetLayoutInflater(savedInstanceState);
                return inflater7.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater7, this));
            }
            case 7: {
                LayoutInflater inflater8 = super.onGetLayoutInflater(savedInstanceState);
                return inflater8.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater8, this));
            }
            case 8: {
                LayoutInflater inflater9 = super.onGetLayoutInflater(savedInstanceState);
                return inflater9.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater9, this));
            }
            case 9: {
                LayoutInflater inflater10 = super.onGetLayoutInflater(savedInstanceState);
                return inflater10.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater10, this));
            }
            case 10: {
                LayoutInflater inflater11 = super.onGetLayoutInflater(savedInstanceState);
                return inflater11.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater11, this));
            }
            case 11: {
                LayoutInflater inflater12 = super.onGetLayoutInflater(savedInstanceState);
                return inflater12.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater12, this));
            }
            case 12: {
                LayoutInflater inflater13 = super.onGetLayoutInflater(savedInstanceState);
                return inflater13.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater13, this));
            }
            // Default branch, identical to the numbered ones.
            default: {
                LayoutInflater inflater14 = super.onGetLayoutInflater(savedInstanceState);
                return inflater14.cloneInContext((ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater14, this));
            }
        }
    }

    /**
     * Each branch sets injected before any other step, so the entry-point call happens at most
     * once per instance, and a call with injected already true does nothing. Both casts throw
     * ClassCastException if the component does not implement the branch's entry-point type or this
     * is not the branch's fragment class, so componentIndex must match the concrete subclass.
     * Example: index 6 needs a Windable component and a PaymethodsBottomSheet instance, then calls
     * wind().
     */
    @Override
    public final void injectOnce() {
        switch (componentIndex) {
            case 0:
                if (!injected) {
                    // Set before the casts, so if a cast throws the flag stays true and later
                    // attaches skip this branch.
                    injected = true;
                    Clearable2 entryPoint = (Clearable2) generatedComponent();
                    // Index 0 must be a CompleteOperationBottomSheetDialogFragment, or this cast
                    // throws.
                    CompleteOperationBottomSheetDialogFragment fragment = (CompleteOperationBottomSheetDialogFragment) this;
                    entryPoint.clear();
                }
                break;
            case 1:
                if (!injected) {
                    injected = true;
                    // Index 1 needs a Startable component and a DrawerBottomSheetFragment
                    // instance.
                    Startable entryPoint = (Startable) generatedComponent();
                    DrawerBottomSheetFragment fragment = (DrawerBottomSheetFragment) this;
                    entryPoint.onStart();
                }
                break;
            case 2:
                if (!injected) {
                    injected = true;
                    // Index 2 needs a Tearable component and a FavoriteCardBottomSheet instance;
                    // it then calls tearDown().
                    Tearable entryPoint = (Tearable) generatedComponent();
                    FavoriteCardBottomSheet fragment = (FavoriteCardBottomSheet) this;
                    entryPoint.tearDown();
                }
                break;
            case 3:
                if (!injected) {
                    injected = true;
                    // Index 3 needs a Loadable component and a FeedbackBottomSheetFragment
                    // instance.
                    Loadable entryPoint = (Loadable) generatedComponent();
                    FeedbackBottomSheetFragment fragment = (FeedbackBottomSheetFragment) this;
                    entryPoint.onLoad();
                }
                break;
            case 4:
                if (!injected) {
                    injected = true;
                    // Index 4 needs a ComponentEntryPoint4 component and a
                    // LanguageBottomSheetDialogFragment instance.
                    ComponentEntryPoint4 entryPoint = (ComponentEntryPoint4) generatedComponent();
                    LanguageBottomSheetDialogFragment fragment = (LanguageBottomSheetDialogFragment) this;
                    entryPoint.setup();
                }
                break;
            case 5:
                if (!injected) {
                    injected = true;
                    // Index 5 expects LanguageBottomSheet, a different class from the one used by
                    // index 4.
                    Dismissable entryPoint = (Dismissable) generatedComponent();
                    LanguageBottomSheet fragment = (LanguageBottomSheet) this;
                    entryPoint.dismiss2();
                }
                break;
            case 6:
                if (!injected) {
                    injected = true;
                    // Index 6 needs a Windable component and a PaymethodsBottomSheet instance.
                    Windable entryPoint = (Windable) generatedComponent();
                    PaymethodsBottomSheet fragment = (PaymethodsBottomSheet) this;
                    entryPoint.wind();
                }
                break;
            case 7:
                if (!injected) {
                    injected = true;
                    // Index 7 needs an Updatable2 component and a
                    // ServerConnectAvailableBottomSheet instance.
                    Updatable2 entryPoint = (Updatable2) generatedComponent();
                    ServerConnectAvailableBottomSheet fragment = (ServerConnectAvailableBottomSheet) this;
                    entryPoint.update();
                }
                break;
            case 8:
                if (!injected) {
                    injected = true;
                    // Index 8 needs a ComponentEntryPoint8 component and a
                    // ServicePointBottomSheetDialogFragment instance, then calls init().
                    ComponentEntryPoint8 entryPoint = (ComponentEntryPoint8) generatedComponent();
                    ServicePointBottomSheetDialogFragment fragment = (ServicePointBottomSheetDialogFragment) this;
                    entryPoint.init();
                }
                break;
            case 9:
                if (!injected) {
                    injected = true;
                    // Index 9 needs a Resumable component and a VirtualCardBottomSheet instance.
                    Resumable entryPoint = (Resumable) generatedComponent();
                    VirtualCardBottomSheet fragment = (VirtualCardBottomSheet) this;
                    entryPoint.onResume();
                }
                break;
            case 10:
                if (!injected) {
                    injected = true;
                    // Index 10 needs a Saveable component and a VirtualCardContinueBottomSheet
                    // instance.
                    Saveable entryPoint = (Saveable) generatedComponent();
                    VirtualCardContinueBottomSheet fragment = (VirtualCardContinueBottomSheet) this;
                    entryPoint.save();
                }
                break;
            case 11:
                if (!injected) {
                    injected = true;
                    // Index 11 needs a Closeable3 component and a
                    // VirtualCardFirstBannerBottomSheet instance.
                    Closeable3 entryPoint = (Closeable3) generatedComponent();
                    VirtualCardFirstBannerBottomSheet fragment = (VirtualCardFirstBannerBottomSheet) this;
                    entryPoint.close();
                }
                break;
            case 12:
                if (!injected) {
                    injected = true;
                    // Index 12 casts this to VirtualCardRestoreBottomSheet, while the default
                    // branch expects VirtualCardRestoreBottomSheetFragment, a different class, so
                    // the two must not be swapped.
                    Hideable2 entryPoint = (Hideable2) generatedComponent();
                    VirtualCardRestoreBottomSheet fragment = (VirtualCardRestoreBottomSheet) this;
                    entryPoint.hide();
                }
                break;
            default:
                if (!injected) {
                    injected = true;
                    // Used for every index outside 0 to 12, so the instance must be a
                    // VirtualCardRestoreBottomSheetFragment.
                    ComponentEntryPointDefault entryPoint = (ComponentEntryPointDefault) generatedComponent();
                    VirtualCardRestoreBottomSheetFragment fragment = (VirtualCardRestoreBottomSheetFragment) this;
                    entryPoint.initialize();
                }
                break;
        }
    }

    /**
     * Creates the wrapper only while contextWrapper is null, so later calls do nothing and the
     * first wrapper is kept for the instance's life. It reads super.getContext() because this
     * class's getContext() returns the wrapper and, with the wrapper still null, would call back
     * into these helpers without end.
     */
    private void ensureContextA() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            // Records the FragmentGetContextFix result for the base context once; getContext()
            // later uses it to decide whether to keep returning the wrapper when the base context
            // is gone.
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 1.
     */
    private void ensureContextB() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 10.
     */
    private void ensureContextC() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 11.
     */
    private void ensureContextD() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 12.
     */
    private void ensureContextE() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by every index outside 0 to 12.
     */
    private void ensureContextF() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 2.
     */
    private void ensureContextG() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 3.
     */
    private void ensureContextH() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 4.
     */
    private void ensureContextI() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 5.
     */
    private void ensureContextJ() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 6.
     */
    private void ensureContextK() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 7.
     */
    private void ensureContextL() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 8.
     */
    private void ensureContextM() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Same body as ensureContextA(); used by index 9.
     */
    private void ensureContextN() {
        if (contextWrapper == null) {
            Context base = super.getContext();
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            hasBaseContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }
}
