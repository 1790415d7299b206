/*
 * Wraps a non-null list of PaymethodItem entries in its paymethods property.
 */
package ru.cyvezo.transport.api.models.paymethod

data class PaymethodsListResponseData (
    val paymethods: List<PaymethodItem>
)
