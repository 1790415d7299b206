// Stand-in for the VK push SDK's com.vk.push.common.DefaultLogger, which Maven does not serve
// here: a Logger that writes to android.util.Log under its tag.
package com.vk.push.common

import android.util.Log

class DefaultLogger(private val tag: String) : Logger {

    override fun createLogger(tag: String): Logger = DefaultLogger("${this.tag}:$tag")

    override fun info(message: String) {
        Log.i(tag, message)
    }
}
