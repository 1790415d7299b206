/*
 * Suspending wrappers over OkHttp calls: await enqueues the call and suspends until its callback
 * resumes it. handleCall runs await, reads the body as text on the IO dispatcher, and turns the
 * outcome into a Result, where an error body takes priority over the HTTP status.
 */
package com.vk.push.core.network.utils

import network.CallCallback
import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response

suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    // The same callback resumes the continuation and cancels the call on cancellation
    val callback = CallCallback(this, continuation)
    enqueue(callback)
    continuation.invokeOnCancellation(callback)
}

suspend fun <T> Call.handleCall(transform: (String) -> T): Result<T> {
    return try {
        val response = await()
        val responseBodyStr = withContext(Dispatchers.IO) {
            // A missing body becomes an empty string, so the error check and transform always get
            // text.
            response.body?.string() ?: ""
        }
        // An error body fails the result even when the HTTP status is successful.
        if (responseBodyStr.hasErrorBody()) {
            val errorParseSuccess = responseBodyStr.parseErrorResponse()
            return Result.failure(
                VkpnsRequestWithErrorBodyException(
                    error = errorParseSuccess.toString(),
                    code = errorParseSuccess.code
                ),
            )
        } else if (response.isSuccessful) {
            Result.success(transform(responseBodyStr))
        } else {
            Result.failure(VkpnsRequestException(message = response.message, httpStatusCode = response.code))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
