/*
 * Declares execute, which takes a T-producing operation plus a success callback and an Exception
 * failure callback, and cancelAll.
 */
package ru.brisarex.geo.mapssdk.async;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public interface AsyncExecutor {

    <T> void execute(kotlin.jvm.functions.Function0<? extends T> operation, Function1<? super T, Unit> onSuccess, Function1<? super Exception, Unit> onFailure);

    void cancelAll();
}
