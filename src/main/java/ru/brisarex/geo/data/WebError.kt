/*
 * Groups web loading failures as MapError subtypes, and each keeps the raw Android objects that
 * came with its failure.
 */
package ru.brisarex.geo.data

import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

sealed class WebError : MapError() {

    class CommonWebError(val exception: Exception) : WebError()

    /**
     * Keeps both messages so a handler can send one to cancel or continue.
     */
    class TooManyRedirects(val cancelMsg: Message?, val continueMsg: Message?) : WebError()

    class WebResourceLoadingError(val errorCode: Int? = null, val description: String? = null, val failingUrl: String? = null) : WebError()

    class HttpError(val request: WebResourceRequest?, val errorResponse: WebResourceResponse?) : WebError()

    /**
     * Keeps the handler so a caller can proceed with or cancel the load.
     */
    class SslError(val handler: SslErrorHandler?, val error: android.net.http.SslError?) : WebError()
}
