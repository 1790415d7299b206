package app.coroutines

import com.vk.push.common.Logger
import storage.PushStorage
import topics.TopicConfig

internal class TopicRepository(
    pushConfig: TopicConfig,
    private val pushStorage: PushStorage,
    rootLogger: Logger
) {

    /**
     * All output from this repository is tagged "TopicRepo".
     */
    private val logger = rootLogger.createLogger("TopicRepo")
}
