/*
 * Declares subscribe and unsubscribe for T handlers; the compass states use it with Vector3.
 */
package ru.brisarex.geo.mapssdk.eventbus;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public interface EventBus2<T> {

    void subscribe(Function1<? super T, Unit> handler);

    void unsubscribe(Function1<? super T, Unit> handler);
}
