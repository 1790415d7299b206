package ru.brisarex.geo.mapssdk;

import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.component.KoinComponent;

import ru.brisarex.geo.mapssdk.di.CommonDiModules;

/**
 * Creates one KoinApplication when constructed, runs its eager entries once, and then exposes it,
 * its Koin and CommonDiModules.
 */
public final class KoinHolder implements KoinComponent {

    private final KoinApplication koinApp;
    private final CommonDiModules commonDiModules;

    public KoinHolder() {
        KoinApplication koinApplication = KoinApplication.Companion.init();
        // Creates the instances registered for eager initialization in the root scope, once.
        koinApplication.createEagerInstances();
        this.koinApp = koinApplication;
        this.commonDiModules = new CommonDiModules();
    }

    public final CommonDiModules getCommonDiModules() {
        return this.commonDiModules;
    }

    @Override
    public Koin getKoin() {
        return this.koinApp.getKoin();
    }

    public final KoinApplication getKoinApp() {
        return this.koinApp;
    }
}
