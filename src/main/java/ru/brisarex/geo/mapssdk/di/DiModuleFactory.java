/*
 * Wraps a Koin BeanDefinition in a FactoryDefinition, registers that wrapper with the given
 * RequestRegistry, and returns the same wrapper instance.
 */
package ru.brisarex.geo.mapssdk.di;

public final class DiModuleFactory {

    /**
     * A null requestRegistry throws NullPointerException at register, after the wrapper is built.
     */
    public static app.di.scope.FactoryDefinition createModule(org.koin.core.definition.BeanDefinition definition, registry.RequestRegistry requestRegistry) {
        final app.di.scope.FactoryDefinition factoryDefinition = new app.di.scope.FactoryDefinition<>(definition);
        requestRegistry.register(factoryDefinition);
        return factoryDefinition;
    }
}
