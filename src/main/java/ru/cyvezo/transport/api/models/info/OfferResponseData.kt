/*
 * Holds the offer URL as a required, non-null string, unlike OfferResponse.url.
 */
package ru.cyvezo.transport.api.models.info

data class OfferResponseData(
    val url: String  // URL оферты
)
