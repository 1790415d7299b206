/*
 * Publishes each assigned value to subscriber lambdas on a Handler's thread. Setting value makes
 * PostingObserver build an EventDelivery, record it in posted and post it. When the delivery runs,
 * it applies queued removals, then queued additions, then calls every listener. Subscribe and
 * unsubscribe only touch the concurrent pending sets. When removals leave no subscribers,
 * still-queued deliveries are cancelled.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Delivers every new [value] to the subscribers on the callback handler's thread.
 * Subscribe and unsubscribe requests are queued and applied before each delivery.
 */
internal abstract class EventBus<T>(
    private val callbackHandler: Handler,
    initialValue: T,
) : EventBus2<T> {

    /**
     * Changed only inside EventDelivery.run on the handler thread.
     */
    private val listeners = mutableSetOf<Listener<T>>()
    private val subscribersToRemove = Collections.newSetFromMap(ConcurrentHashMap<Listener<T>, Boolean>())
    private val subscribersToAdd = Collections.newSetFromMap(ConcurrentHashMap<Listener<T>, Boolean>())
    /**
     * Deliveries posted but not yet finished, kept so they can be cancelled once the last
     * subscriber is gone.
     */
    private val posted: MutableList<Runnable> = Collections.synchronizedList(mutableListOf())

    var value: T by PostingObserver(initialValue, this)

    override fun subscribe(onEvent: (T) -> Unit) {
        subscribersToAdd.add(onEvent)
    }

    override fun unsubscribe(onEvent: (T) -> Unit) {
        // Dropping a still-pending addition means a subscribe followed by an unsubscribe before
        // any delivery never reaches listeners.
        subscribersToAdd.remove(onEvent)
        subscribersToRemove.add(onEvent)
    }

    private fun applyPendingAdditions() {
        if (subscribersToAdd.isNotEmpty()) {
            // Snapshot first and remove only that snapshot, so an entry added concurrently stays
            // pending for the next delivery.
            val pending = subscribersToAdd.toList()
            listeners.addAll(pending)
            subscribersToAdd.removeAll(pending)
        }
    }

    private fun applyPendingRemovals() {
        if (subscribersToRemove.isNotEmpty()) {
            val pending = subscribersToRemove.toList()
            listeners.removeAll(pending)
            subscribersToRemove.removeAll(pending)
            if (!hasSubscribers()) {
                synchronized(posted) {
                    posted.forEach { callbackHandler.removeCallbacks(it) }
                    posted.clear()
                }
            }
        }
    }

    /**
     * Pending additions count, so a subscribe made before the first delivery already counts as a
     * subscriber; a listener pending removal no longer counts.
     */
    fun hasSubscribers(): Boolean = listeners.any { it !in subscribersToRemove } || subscribersToAdd.isNotEmpty()

    private class PostingObserver<T>(
        initialValue: T,
        private val bus: EventBus<T>,
    ) : ObservableProperty<T>(initialValue) {

        override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
            // Each assignment captures its own value, so three quick assignments give three
            // deliveries in order, not one with the latest value.
            val delivery = EventDelivery(bus, newValue)
            bus.posted.add(delivery)
            bus.callbackHandler.post(delivery)
        }
    }

    private class EventDelivery<T>(
        private val bus: EventBus<T>,
        private val value: T,
    ) : Runnable {

        override fun run() {
            // Removals come before additions, so a listener that unsubscribed and then subscribed
            // again ends up subscribed.
            bus.applyPendingRemovals()
            bus.applyPendingAdditions()
            bus.listeners.forEach { it(value) }
            bus.posted.remove(this) // Remove from the list of pending tasks
        }
    }
}

private typealias Listener<T> = (T) -> Unit
