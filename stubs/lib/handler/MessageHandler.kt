// Stand-in for the VK push SDK's handler.MessageHandler, which Maven does not serve here: it holds
// what incoming push messages are handled with.
package handler

import app.push.config.PushConfig
import app.push.storage.PushStorage
import com.vk.push.common.Logger
import di.ClientApi
import di.LogHandler

class MessageHandler(
    val config: PushConfig,
    val api: ClientApi,
    val logHandler: LogHandler,
    val storage: PushStorage,
    val logger: Logger,
)
