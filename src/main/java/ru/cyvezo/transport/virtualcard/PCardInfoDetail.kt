/*
 * Holds a list of card fields plus an optional expiry date and extra text.
 */
package ru.cyvezo.transport.virtualcard

data class PCardInfoDetail(
    val fields: List<PCardInfoField>,
    val expdate: String? = null,
    val extra: String? = null
)
