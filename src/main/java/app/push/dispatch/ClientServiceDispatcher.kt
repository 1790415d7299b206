/*
 * Keeps the given push storage and a child logger created from the parent logger at construction.
 * Loading the class also runs a single shared-flow creation in the companion object.
 */
package app.push.dispatch

import app.coroutines.CoroutineUtils
import app.push.ClientServiceStarter
import app.push.storage.PushStorage
import com.vk.push.common.Logger
import kotlinx.coroutines.channels.BufferOverflow

class ClientServiceDispatcher(
    starter: ClientServiceStarter,
    pushStorage: PushStorage,
    parentLogger: Logger
) {
    companion object {
        // Runs once when the class is loaded; the result is not kept
        init {
            CoroutineUtils.createSharedFlow(-2, BufferOverflow.SUSPEND, 4)
        }
    }

    private val pushStorage: PushStorage = pushStorage
    private val logger = parentLogger.createLogger("ClientServiceDataDispatcher")
}
