package ru.cyvezo.transport;

import android.app.Service;

import dagger.hilt.android.internal.builders.ServiceComponentBuilder;

/**
 * Builds the service component (CardServiceInjector) for the service ServiceComponentManager
 * hands in; the application component returns a new one from serviceComponentBuilder().
 */
public final class ApiModule implements ServiceComponentBuilder {
    public final AppComponentImpl component;
    public Service service;

    public ApiModule(AppComponentImpl component) {
        this.component = component;
    }

    @Override
    public ApiModule service(Service service) {
        this.service = dagger.internal.Preconditions.checkNotNull(service);
        return this;
    }

    @Override
    public dagger.hilt.android.components.ServiceComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(service, Service.class);
        return new CardServiceInjector(component);
    }
}
