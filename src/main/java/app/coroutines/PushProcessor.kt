/*
 * Keeps a suspending PushResult producer and a logger derived from the root logger.
 */
package app.coroutines

import com.vk.push.common.Logger
import results.PushResult

internal class PushProcessor(
    private val processor: suspend () -> PushResult,
    rootLogger: Logger
) {
    internal val logger = rootLogger.createLogger(this)
}
