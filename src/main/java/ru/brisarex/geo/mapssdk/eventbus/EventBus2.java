package ru.brisarex.geo.mapssdk.eventbus;

import functions.l_2;

import u1.k_2;

/**
 * unsubscribe takes the handler that was passed to subscribe.
 */
public interface EventBus2<T> {

    void subscribe(l_2<? super T, k_2> handler);

    void unsubscribe(l_2<? super T, k_2> handler);
}
