/*
 * Made by its Builder together with the activity component it belongs to. Its only working method
 * forwards the view-model factory request to that activity component, so a fragment's view models
 * use the same keys and component builder as its activity's. The inject methods and those of
 * Startable and Pausable3 all have empty bodies.
 */
package ru.cyvezo.transport;

import androidx.fragment.app.Fragment;

import app.ui.Pausable3;
import app.ui.Startable;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * The fragment component: one per fragment, built through the activity component. The fragments
 * have no injected fields, so each entry point's inject method has nothing to set; what a fragment
 * gets from here is its view-model factory.
 */
public final class FragmentComponentImpl extends ApplicationComponentBase implements Startable, Pausable3 {
    public final AppComponentImpl component;
    public final ServiceComponent serviceComponent;
    /**
     * Owner of this fragment component; the view-model factory is taken from it.
     */
    public final ActivityComponentImpl activityComponent;
    public final Fragment fragment;

    public FragmentComponentImpl(AppComponentImpl component, ServiceComponent serviceComponent, ActivityComponentImpl activityComponent, Fragment fragment) {
        this.component = component;
        this.serviceComponent = serviceComponent;
        this.activityComponent = activityComponent;
        this.fragment = fragment;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Nothing is cached here: every call reaches the activity component, which builds a new
        // factory each time.
        return activityComponent.getHiltInternalFactoryFactory();
    }

    /**
     * Empty body: a call from the fragment's injection entry point returns at once.
     */
    @Override
    public void injectProfileFragment() {
    }

    @Override
    public void injectSignupFragment() {
    }

    @Override
    public void injectSplashFragment() {
    }

    @Override
    public void injectTransportCardFragment() {
    }

    @Override
    public void injectVirtualCardIssueFragment() {
    }

    @Override
    public void inject() {
    }

    @Override
    public void injectFragment() {
    }

    /**
     * From here down the Startable and Pausable3 methods are no-ops, so driving this component
     * through those interfaces has no effect in any order of calls.
     */
    @Override
    public void onClose() {
    }

    @Override
    public void update2() {
    }

    @Override
    public void finish2() {
    }

    @Override
    public void refresh3() {
    }

    @Override
    public void reset3() {
    }

    @Override
    public void ready() {
    }

    @Override
    public void reset2() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void start3() {
    }

    @Override
    public void tearDown() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void show() {
    }

    @Override
    public void load3() {
    }

    @Override
    public void setup() {
    }

    @Override
    public void onBind() {
    }

    @Override
    public void lock() {
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void load2() {
    }

    @Override
    public void initialize() {
    }

    /**
     * Despite the lifecycle-like name, this and the similar methods here never reach the stored
     * fragment.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onSelect() {
    }

    @Override
    public void close3() {
    }

    @Override
    public void dismiss2() {
    }

    @Override
    public void stop2() {
    }

    @Override
    public void start2() {
    }

    @Override
    public void inject4() {
    }

    @Override
    public void dismiss() {
    }

    @Override
    public void finish() {
    }

    @Override
    public void wind() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void update() {
    }

    @Override
    public void init() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void refresh2() {
    }

    /**
     * No state is kept, so calling pause without a matching resume, or twice, changes nothing.
     */
    @Override
    public void pause() {
    }

    @Override
    public void load() {
    }

    @Override
    public void close2() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void save() {
    }

    @Override
    public void close() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onValidate() {
    }

    @Override
    public void start() {
    }

    @Override
    public void restore() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void pause2() {
    }

    /**
     * One builder serves one fragment: the three components are fixed at construction and only the
     * fragment is supplied later.
     */
    public static final class Builder implements FragmentComponentBuilder {
        public final AppComponentImpl component;
        public final ServiceComponent serviceComponent;
        public final ActivityComponentImpl activityComponent;
        public Fragment fragment;

        public Builder(AppComponentImpl component, ServiceComponent serviceComponent, ActivityComponentImpl activityComponent) {
            this.component = component;
            this.serviceComponent = serviceComponent;
            this.activityComponent = activityComponent;
        }

        @Override
        public Builder fragment(Fragment fragment) {
            // Rejects null at once with a NullPointerException.
            this.fragment = dagger.internal.Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public FragmentComponentImpl build() {
            // Throws IllegalStateException if fragment(...) was never called before build().
            dagger.internal.Preconditions.checkBuilderRequirement(fragment, Fragment.class);
            return new FragmentComponentImpl(component, serviceComponent, activityComponent, fragment);
        }
    }
}
