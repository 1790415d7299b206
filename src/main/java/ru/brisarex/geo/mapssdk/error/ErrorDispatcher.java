/*
 * Declares reporting a MapError and registering listeners that take a MapError.
 */
package ru.brisarex.geo.mapssdk.error;

import kotlin.jvm.functions.Function1;

import ru.brisarex.geo.data.MapError;

import kotlin.Unit;

public interface ErrorDispatcher {

    void reportError(MapError error);

    void addErrorListener(Function1<? super MapError, Unit> listener);
}
