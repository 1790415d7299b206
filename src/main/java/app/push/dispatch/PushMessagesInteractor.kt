/*
 * Implements IPCInteractor with a coroutine scope on the IO dispatcher and a logger tagged
 * "MessagesIPC". onDestroy is the teardown point: it logs and then cancels the scope, stopping any
 * coroutines launched in it.
 */
package app.push.dispatch

import app.coroutines.CoroutineUtils
import app.push.config.PushConfig
import app.push.storage.PushStorage
import com.vk.push.common.Logger
import com.vk.push.common.analytics.AnalyticsCallback
import com.vk.push.core.IPCInteractor
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex

class PushMessagesInteractor(
    dispatcher: ClientServiceDispatcher,
    holder: StorageHolder,
    config: PushConfig,
    storage: PushStorage,
    analyticsCallback: AnalyticsCallback,
    logger: Logger
) : IPCInteractor {
    private val storage = storage
    private val scope = CoroutineUtils.createScope(Dispatchers.IO)
    private val analyticsCallback = analyticsCallback

    init {
        Mutex()
    }

    /**
     * The child logger is only created the first time the logger property is read, for example in
     * onDestroy.
     */
    private val loggerLazy = lazy { logger.createLogger("MessagesIPC") }

    // The queue is created but not kept
    init {
        ArrayDeque<Any>(MAX_QUEUED_MESSAGES)
    }

    private val logger: Logger
        get() = loggerLazy.value

    override fun onDestroy() {
        logger.info("onDestroy")
        // Logging comes first so the shutdown is recorded before the scope's work is cancelled.
        CoroutineUtils.cancelScope(scope)
    }

    companion object {
        /**
         * Sets the initial capacity of the deque created during construction.
         */
        @Deprecated("")
        const val MAX_QUEUED_MESSAGES = 10
    }
}
