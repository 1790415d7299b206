package ru.cyvezo.transport;

/**
 * Holds the application component and the retained component for building view-model components.
 */
public final class ViewModelComponentBuilder implements o1.a_2 {
        /**
         * The field is named activityRetainedComponent but holds a ServiceComponent.
         */
        public final ServiceComponent activityRetainedComponent;
        public final AppComponentImpl component;

        public ViewModelComponentBuilder(AppComponentImpl component, ServiceComponent activityRetainedComponent) {
            this.activityRetainedComponent = activityRetainedComponent;
            this.component = component;
        }
}
