/*
 * Optional expiry date, color and extra text, all null by default.
 */
package ru.cyvezo.transport.virtualcard

data class PCardInfoPerso(
    val expdate: String? = null,
    val color: String? = null,
    val extra: String? = null
)
