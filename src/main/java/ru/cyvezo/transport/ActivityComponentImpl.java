/*
 * Built by its Builder from the application component, the retained ServiceComponent and the
 * activity. Injection reads a worker from the application component. View models go through a
 * factory fed with ViewModelFactory's keys, and each fragment component built here holds this
 * instance and asks it for that same factory.
 */
package ru.cyvezo.transport;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.Set;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity;
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity;

/**
 * The activity component: one per activity instance, built through ServiceComponent. It injects
 * the activities, hands out the view-model factory of the activity and builds the fragment
 * components.
 */
public final class ActivityComponentImpl extends AppComponentBase {
    public final AppComponentImpl component;
    public final ServiceComponent serviceComponent;
    public final Activity activity;

    public ActivityComponentImpl(AppComponentImpl component, ServiceComponent serviceComponent, Activity activity) {
        this.component = component;
        this.serviceComponent = serviceComponent;
        this.activity = activity;
    }

    /**
     * The class names ViewModelFactory has providers for; view models of other classes go to the
     * activity's or fragment's default factory.
     */
    public Set<String> getViewModelKeys() {
        // A new ViewModelFactory is made on each call only to read its map keys, built from the
        // same application and retained components this instance holds.
        return new ViewModelFactory(component, serviceComponent).getHiltViewModelMap().keySet();
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Each call makes a fresh factory and a fresh view-model component builder; the builder
        // gets the same two components, so view models resolve their workers from them.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelComponentBuilder(component, serviceComponent));
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
        return new FragmentComponentImpl.Builder(component, serviceComponent, this);
    }

    @Override
    public void inject(CardWidgetConfigureActivity activity) {
        // Reads the provider on every injection, so whether both widget activities share one
        // worker depends on that provider's scope.
        activity.cardWorker = component.getVirtualCipurseCardWorkerProvider().get();
    }

    @Override
    public void inject(CardWidgetShortcutConfigureActivity activity) {
        activity.cardWorker = component.getVirtualCipurseCardWorkerProvider().get();
    }

    /**
     * These activities have no injected fields, so the body is empty.
     */
    @Override
    public void injectFastPayActivity() {
    }

    @Override
    public void injectNewMainActivity() {
    }

    @Override
    public void inject() {
    }

    public static final class Builder implements ActivityComponentBuilder {
        public final AppComponentImpl component;
        public final ServiceComponent serviceComponent;
        public Activity activity;

        public Builder(AppComponentImpl component, ServiceComponent serviceComponent) {
            this.component = component;
            this.serviceComponent = serviceComponent;
        }

        @Override
        public Builder activity(Activity activity) {
            // A null activity fails here with a NullPointerException rather than later at build
            // time.
            this.activity = dagger.internal.Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponentImpl build() {
            // Throws IllegalStateException when activity(...) was never called, so build() cannot
            // return a component without an activity.
            dagger.internal.Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityComponentImpl(component, serviceComponent, activity);
        }
    }
}
