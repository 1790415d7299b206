package network

import app.prefs.Logging
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The API client's interceptor: logs each call's method, path and HTTP code; the request goes out
 * unchanged (the server needs no extra header).
 */
class ApiInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Logging.logger.log("API", "${request.method} ${request.url.encodedPath} ${response.code}", false)
        return response
    }
}
