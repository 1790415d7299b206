/*
 * Activity components built here receive both the application component and this retained
 * instance, and the lifecycle is created lazily once and then reused.
 */
package ru.cyvezo.transport;

import android.app.Activity;

import javax.inject.Provider;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.internal.DoubleCheck;

/**
 * The activity-retained component: one per activity, kept across configuration changes. It builds
 * the activity components and the view-model components (ViewModelComponentBuilder).
 */
public final class ServiceComponent extends ActivityComponentBase {
    public final AppComponentImpl component;
    /**
     * Self-reference so builders can be handed the retained component as a plain field, like the
     * application component.
     */
    public final ServiceComponent serviceComponent = this;
    public final Provider<ActivityRetainedLifecycle> lifecycleProvider;

    public ServiceComponent(AppComponentImpl component) {
        this.component = component;
        // DoubleCheck makes the provider create the lifecycle on the first get() and return that
        // same object afterwards, with thread-safe initialization.
        this.lifecycleProvider = DoubleCheck.provider(ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
        return new ActivityComponentImpl.Builder(component, serviceComponent);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return lifecycleProvider.get();
    }
}
