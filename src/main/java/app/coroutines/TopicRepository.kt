/*
 * Holds a push storage reference and a child logger tagged "TopicRepo" created from the root
 * logger.
 */
package app.coroutines

import com.vk.push.common.Logger
import app.push.config.PushConfig
import app.push.storage.PushStorage

internal class TopicRepository(
    pushConfig: PushConfig,
    private val pushStorage: PushStorage,
    rootLogger: Logger
) {

    private val logger = rootLogger.createLogger("TopicRepo")
}
