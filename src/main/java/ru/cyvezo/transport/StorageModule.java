package ru.cyvezo.transport;

import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

/**
 * Builds the activity-retained component (ServiceComponent) that one activity keeps across
 * configuration changes; the application component returns a new one from
 * retainedComponentBuilder().
 */
public final class StorageModule implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
    public final AppComponentImpl component;
    public SavedStateHandleHolder savedStateHandleHolder;

    public StorageModule(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public StorageModule savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
        this.savedStateHandleHolder = dagger.internal.Preconditions.checkNotNull(savedStateHandleHolder);
        return this;
    }

    @Override
    public ServiceComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
        return new ServiceComponent(component);
    }
}
