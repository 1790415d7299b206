/*
 * Implements Logger2 by discarding every message, with or without format arguments; the Context
 * constructor parameter is accepted but never stored or used.
 */
package ru.brisarex.geo.mapssdk.logger

import android.content.Context

class NoOpLogger(context: Context) : Logger2 {
    override fun debug(message: String) = Unit

    override fun info(message: String) = Unit

    override fun error(message: String) = Unit

    override fun debug(message: String, vararg args: Any?) = Unit

    override fun info(message: String, vararg args: Any?) = Unit

    override fun error(message: String, vararg args: Any?) = Unit
}
