/*
 * Bridges an OkHttp asynchronous call to a suspended coroutine. The callback resumes the
 * continuation with the response or with the I/O failure. When the object is used as a
 * cancellation handler, invoke cancels the underlying call.
 */
package network

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.internal.connection.RealCall

class CallCallback(
    val call: Call, continuation: CancellableContinuation<Response>
) : Callback, (Throwable?) -> Unit {
    private val continuation: CancellableContinuation<Response> = continuation

    override fun onFailure(call: Call, e: IOException) {
        // Failures of a cancelled call are dropped, so a cancellation does not resume the
        // continuation with an error; the cast assumes the call is a RealCall.
        if ((call as RealCall).isCanceled())
            return
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (_: Throwable) { }
    }
}
