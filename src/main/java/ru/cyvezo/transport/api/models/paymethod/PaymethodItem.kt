/*
 * Immutable model of one payment method; only type is required, and id, name and expdate default
 * to null.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodItem(
    val id: String? = null,
    val type: Int,
    val name: String? = null,
    val expdate: String? = null
)
