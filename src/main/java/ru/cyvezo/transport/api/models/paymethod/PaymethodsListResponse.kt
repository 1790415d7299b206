/*
 * Response holding an integer status and an optional list string that defaults to null.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodsListResponse(
    val status: Int,
    val list: String? = null
)
