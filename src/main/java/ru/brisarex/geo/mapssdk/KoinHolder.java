package ru.brisarex.geo.mapssdk;

import java.util.HashSet;
import java.util.Iterator;

import ru.brisarex.geo.mapssdk.di.CommonDiModules;

import s2.b_2;

import u1.k_2;

import app.di.scope.c_2;

/**
 * Creates one b_2 when constructed, runs its eager entries once, and then exposes it, its field a
 * and CommonDiModules.
 */
public final class KoinHolder implements t2.a_2 {

    private final b_2 koinApp;
    private final CommonDiModules commonDiModules;

    public KoinHolder() {
        b_2 koinApplication = new b_2();
        s2.a_2 koin = koinApplication.a;
        x2.a_2 logger = koin.c;
        // The level check guards only the log call itself. The elapsed-time message is built
        // either way.
        if (logger.a(1)) {
            logger.b(1, "Eager instances ...");
        }
        long startNanos = System.nanoTime();
        l0.a_2 instanceRegistry = koin.b;
        HashSet eagerInstances = (HashSet) instanceRegistry.c;
        // Creates the instances registered for eager initialization in the root scope
        if (!eagerInstances.isEmpty()) {
            s2.a_2 registryKoin;
            l0.a_2 context = new l0.a_2(registryKoin = (s2.a_2) instanceRegistry.a, registryKoin.a.b, null);
            Iterator iterator = eagerInstances.iterator();
            while (iterator.hasNext()) {
                ((c_2) iterator.next()).c(context);
            }
        }
        // The set is cleared after the pass, so these entries are not run a second time from it.
        eagerInstances.clear();
        k_2 unit = k_2.a;
        // Dividing nanoseconds by 1E06 gives milliseconds. For example, 2,500,000 ns is logged as
        // 2.5 ms.
        String message = "Eager instances created in "
                + Double.valueOf((System.nanoTime() - startNanos) / 1E06).doubleValue() + " ms";
        if (logger.a(1)) {
            logger.b(1, message);
        }
        this.koinApp = koinApplication;
        this.commonDiModules = new CommonDiModules();
    }

    public final CommonDiModules getCommonDiModules() {
        return this.commonDiModules;
    }

    @Override
    public s2.a_2 getKoin() {
        return this.koinApp.a;
    }

    public final b_2 getKoinApp() {
        return this.koinApp;
    }
}
