package ru.cyvezo.transport.utils

import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/**
 * Declares no overrides, so messages use the base class behaviour.
 */
class MyRuStoreMessagingService : RuStoreMessagingService() {
    private val TAG = "Intent EXTRAS"
}
