/*
 * Collects a SavedStateHandle and a ViewModelLifecycle through chained setters, then builds a
 * ViewModelFactory bound to the stored component and activityRetainedComponent. Both setters must
 * be called before build().
 */
package ru.cyvezo.transport;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;

public final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
        public final ServiceComponent activityRetainedComponent;
        public final AppComponentImpl component;
        public SavedStateHandle savedStateHandle;
        public ViewModelLifecycle viewModelLifecycle;

        public ViewModelComponentBuilder(AppComponentImpl component, ServiceComponent activityRetainedComponent) {
            this.activityRetainedComponent = activityRetainedComponent;
            this.component = component;
        }

        /**
         * checkNotNull throws NullPointerException on null, so a null handle is rejected here
         * rather than at build(); returning this allows chaining.
         */
        @Override
        public ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
            this.savedStateHandle = dagger.internal.Preconditions.checkNotNull(savedStateHandle);
            return this;
        }

        @Override
        public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
            this.viewModelLifecycle = dagger.internal.Preconditions.checkNotNull(viewModelLifecycle);
            return this;
        }

        /**
         * checkBuilderRequirement throws IllegalStateException if a setter was never called; each
         * build() returns a new ViewModelFactory with its own providers and its own cached
         * page-source factories.
         */
        @Override
        public ViewModelFactory build() {
            dagger.internal.Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            dagger.internal.Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
            return new ViewModelFactory(component, activityRetainedComponent);
        }
}
