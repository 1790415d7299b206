/*
 * A card field with a required label, which PCardInfoHelper uses to merge and look up fields.
 */
package ru.cyvezo.transport.virtualcard

data class PCardInfoField(
    val label: String,
    val name: String? = null,
    val value: String? = null
)
