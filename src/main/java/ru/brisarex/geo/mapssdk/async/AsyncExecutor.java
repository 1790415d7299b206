package ru.brisarex.geo.mapssdk.async;

import functions.l_2;

import u1.k_2;

/**
 * Hands the operation's result to onSuccess, or its Exception to onFailure.
 */
public interface AsyncExecutor {

    <T> void execute(d2.a_2<? extends T> operation, l_2<? super T, k_2> onSuccess, l_2<? super Exception, k_2> onFailure);

    void cancelAll();
}
