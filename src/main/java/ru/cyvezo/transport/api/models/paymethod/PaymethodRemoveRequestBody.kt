/*
 * Request body naming a payment method to remove by its type and id; both are required.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodRemoveRequestBody (
    val type: Int,
    val id: String
)
