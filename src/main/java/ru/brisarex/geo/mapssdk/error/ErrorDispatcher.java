package ru.brisarex.geo.mapssdk.error;

import functions.l_2;

import ru.brisarex.geo.data.MapError;

import u1.k_2;

/**
 * Reported MapError values are meant for the listeners added here.
 */
public interface ErrorDispatcher {

    void reportError(MapError error);

    void addErrorListener(l_2<? super MapError, k_2> listener);
}
