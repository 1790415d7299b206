/*
 * Web-layer MapError variants; each stores the raw WebView callback arguments, mostly nullable, so
 * handlers can inspect them or act on them.
 */
package ru.rustore.geo.data

import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

sealed class WebError : MapError() {
    class CommonWebError(
        val exception: Exception,
    ) : WebError()

    class TooManyRedirects(
        val cancelMsg: Message?,
        val continueMsg: Message?
    ) : WebError()

    class WebResourceLoadingError(
        val errorCode: Int? = null,
        val description: String? = null,
        val failingUrl: String? = null
    ) : WebError()

    class HttpError(
        val request: WebResourceRequest?,
        val errorResponse: WebResourceResponse?
    ) : WebError()

    /**
     * Keeps the SslErrorHandler, whose proceed or cancel decides the load;
     * android.net.http.SslError is fully qualified because this class shares its simple name.
     */
    class SslError(
        val handler: SslErrorHandler?,
        val error: android.net.http.SslError?
    ) : WebError()
}
