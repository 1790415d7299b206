/*
 * Builds the OkHttp client for these requests. Each request gets a fresh random UUID in a
 * request-id header and the version name as its User-Agent. All three timeouts are 60 seconds, and
 * connection failures are retried. A logging interceptor forwards lines to a child logger named
 * HttpLogging. The header interceptor is added before the logging one, so the logging interceptor
 * sees the request with the added headers.
 */
package com.vk.push.core.network.utils

import com.vk.push.common.Logger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.util.UUID
import java.util.concurrent.TimeUnit

object HttpClientFactory {

    private const val TIMEOUT_SECONDS = 60L
    const val DEFAULT_DEBUG_HEADER = "x-vkpns-request-id"
    private const val USER_AGENT_HEADER = "User-Agent"

    fun createUserAgentInterceptor(versionName: String): Interceptor {
        return Interceptor { chain ->
            addRequestHeaders(
                versionName = versionName,
                chain = chain,
            )
        }
    }

    fun createClient(
        logger: Logger,
        versionName: String,
    ): OkHttpClient {
        val httpLoggingInterceptor: Interceptor = createLoggingInterceptor(logger)

        return OkHttpClient.Builder().apply {
            addInterceptor(
                createUserAgentInterceptor(
                    versionName = versionName,
                )
            )
            connectTimeout(
                timeout = TIMEOUT_SECONDS,
                unit = TimeUnit.SECONDS,
            )
            writeTimeout(
                timeout = TIMEOUT_SECONDS,
                unit = TimeUnit.SECONDS,
            )
            readTimeout(
                timeout = TIMEOUT_SECONDS,
                unit = TimeUnit.SECONDS,
            )
            retryOnConnectionFailure(true)
            addInterceptor(httpLoggingInterceptor)
        }.build()
    }

    private fun logHttpMessage(httpLogger: Logger, message: String) {
        httpLogger.info(message)
    }

    private fun createLoggingInterceptor(logger: Logger): Interceptor {
        val httpLogger = logger.createLogger("HttpLogging")
        return HttpLoggingInterceptor { message ->
            logHttpMessage(httpLogger, message)
        }.apply {
            // At level NONE the interceptor logs nothing, so logHttpMessage is not reached until
            // the level is raised.
            level = HttpLoggingInterceptor.Level.NONE
        }
    }

    private fun addRequestHeaders(versionName: String, chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder().apply {
            // A new UUID is drawn on every pass through this interceptor, so each request carries
            // its own id.
            val requestId = UUID.randomUUID().toString()
            header(DEFAULT_DEBUG_HEADER, requestId)
            // header replaces any existing value instead of adding a second one, so a User-Agent
            // set by the caller is overwritten.
            header(USER_AGENT_HEADER, versionName)
        }.build()
        return chain.proceed(newRequest)
    }
}
