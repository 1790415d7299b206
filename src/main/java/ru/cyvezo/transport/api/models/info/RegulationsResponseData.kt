/*
 * Holds the regulations URL as a required, non-null string, unlike RegulationsResponse.url.
 */
package ru.cyvezo.transport.api.models.info

data class RegulationsResponseData(
    val url: String  // URL регламента
)
