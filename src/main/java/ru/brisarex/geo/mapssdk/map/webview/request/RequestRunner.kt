package ru.brisarex.geo.mapssdk.map.webview.request

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import ru.brisarex.geo.data.WebError
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.map.webview.header.MapsHeaders

/** Executes http requests made by web view uses OKHttp client internally.*/
class RequestRunner(
  private val okhttpClient: OkHttpClient,
  private val headersProvider: MapsHeaders,
  private val errorDispatcher: ErrorDispatcher
) {

  fun handleRequest(request: WebResourceRequest): WebResourceResponse {
    val builder = okhttp3.Request.Builder()
    val rawUrl = request.url.toString()
    // toHttpUrl accepts only http and https, so WebSocket schemes are rewritten and the rest of
    // the URL is kept.
    val websocketCheckedUrl = when {
      rawUrl.startsWith("ws:", true) -> "http:${rawUrl.substring(3)}"
      rawUrl.startsWith("wss:", true) -> "https:${rawUrl.substring(4)}"
      else -> rawUrl
    }
    builder.url(websocketCheckedUrl.toHttpUrl())
    request.requestHeaders.forEach { (key, value) ->
      builder.addHeader(key, value)
    }
    // addHeader appends, so provider headers sit beside same-named WebView headers instead of
    // replacing them.
    headersProvider.getHeaders().forEach { (key, value) ->
      builder.addHeader(key, value)
    }
    val okhttpRequest = builder.build()
    // Returned before the call completes; the body arrives later through LazyBodyStream.
    return OkHttpWebResponse(okhttpRequest)
  }

  /**
   * Loads the data after creation and lazily writes to delegate [ByteArrayInputStream]
   * when [getData] is called. The response itself is immediately returned.
   */
  inner class OkHttpWebResponse(okhttpRequest: okhttp3.Request) : WebResourceResponse(null, null, null) {

    /**
     * Opened by onResponse once the whole body is in buffer, or by a failure with buffer empty.
     */
    private val latch = CountDownLatch(1)

    private val buffer = ByteArrayOutputStream()

    init {
      okhttpClient.newCall(okhttpRequest).enqueue(ResponseCallback())
    }

    override fun getData(): InputStream = LazyBodyStream()

    /**
     * Every response lets any origin read it.
     */
    override fun getResponseHeaders(): MutableMap<String, String> =
      mutableMapOf(HEADER_ACCESS_CONTROL_ALLOW_ORIGIN to ALL_ORIGINS)

    inner class LazyBodyStream : InputStream() {

      private var delegate: InputStream? = null
      private var initialized = false

      override fun read(): Int {
        try {
          if (!initialized) {
            // Waits at most TIMEOUT_MS and only on the first read; after a timeout nothing is read,
            // and after a failure buffer is empty.
            if (latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) { // Latch will release when we have the buffer ready
              delegate = ByteArrayInputStream(buffer.toByteArray())
            }
          }
        } catch (e: Exception) {
          errorDispatcher.reportError(WebError.CommonWebError(e))
        } finally {
          // Set even when waiting throws, so later reads never wait again and then return -1.
          initialized = true
        }
        return delegate?.read() ?: -1
      }
    }

    inner class ResponseCallback : Callback {
      override fun onFailure(call: okhttp3.Call, e: IOException) {
        errorDispatcher.reportError(WebError.CommonWebError(e))
        latch.countDown()
      }

      override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // The body is copied into the buffer now, since the response is closed right after.
        try {
          response.body?.source()?.inputStream()?.let { source ->
            val buffer = ByteArray(8192)
            var read = source.read(buffer)
            while (read >= 0) {
              this@OkHttpWebResponse.buffer.write(buffer, 0, read)
              read = source.read(buffer)
            }
          }
        } catch (e: IOException) {
          this@OkHttpWebResponse.buffer.reset()
          errorDispatcher.reportError(WebError.CommonWebError(e))
        } finally {
          // Counted down only after the copy, so the reader sees the full body; a null body or a
          // failed copy leaves buffer empty.
          latch.countDown()
          response.close()
        }
      }
    }
  }

  companion object {

    const val MIME_TYPE_PNG = "image/png"
    const val ENCODING_UTF8 = "utf-8"

    const val HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin"
    const val ALL_ORIGINS = "*"

    const val TIMEOUT_MS = 5_000L
  }

}
