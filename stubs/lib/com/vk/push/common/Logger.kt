// Stand-in for the VK push SDK's com.vk.push.common.Logger, which Maven does not serve here:
// only the members the app's push code calls (child loggers by tag, info lines).
package com.vk.push.common

interface Logger {

    /** A logger whose tag is this one's tag followed by the given one. */
    fun createLogger(tag: String): Logger

    /** A child logger tagged with the owner's class name. */
    fun createLogger(owner: Any): Logger = createLogger(owner.javaClass.simpleName)

    fun info(message: String)
}
