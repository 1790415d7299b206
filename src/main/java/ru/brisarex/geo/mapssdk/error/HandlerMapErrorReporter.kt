/*
 * Forwards each reported map error to a single listener, which a later addErrorListener replaces,
 * by posting it on the callback handler's thread.
 */
package ru.brisarex.geo.mapssdk.error

import android.os.Handler
import ru.brisarex.geo.data.MapError

internal class HandlerMapErrorReporter(
    private val callbackHandler: Handler,
) : ErrorDispatcher {

    var listener: ((MapError) -> Unit)? = null

    override fun addErrorListener(listener: (MapError) -> Unit) {
        this.listener = listener
    }

    override fun reportError(error: MapError) {
        if (listener != null) {
            // The listener is read again when the post runs, so a listener set after posting
            // receives the error.
            callbackHandler.post { listener?.invoke(error) }
        }
    }
}
