package ru.brisarex.geo.mapssdk.di;

public final class DiModuleFactory {

    /**
     * The definition is registered in requestRegistry before it is returned, so the caller holds
     * the registered instance.
     */
    public static w2.a_2 createModule(u2.a_2 definition, y2.a_2 requestRegistry) {
        final w2.a_2 factoryDefinition = new w2.a_2<>(definition);
        requestRegistry.a(factoryDefinition);
        return factoryDefinition;
    }
}
