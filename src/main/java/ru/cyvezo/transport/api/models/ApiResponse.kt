/*
 * Generic wrapper that pairs an integer status with an optional payload, which defaults to null.
 */
package ru.cyvezo.transport.api.models

data class ApiResponse<T>(
    val status: Int,
    val data: T? = null
) {
    companion object {
        fun <T> result(status: Int, data: T? = null): ApiResponse<T> {
            return ApiResponse(status, data)
        }
    }
}
