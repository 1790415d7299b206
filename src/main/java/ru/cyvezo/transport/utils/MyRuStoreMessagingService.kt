/*
 * Registers a RuStore push messaging service subclass that overrides none of its handlers.
 */
package ru.cyvezo.transport.utils

import ru.rustore.sdk.pushclient.messaging.PushMessagingService

class MyRuStoreMessagingService : PushMessagingService() {
    private val TAG = "Intent EXTRAS"
}
