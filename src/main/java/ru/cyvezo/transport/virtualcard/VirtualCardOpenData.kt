/*
 * Holds a card's number, visual info, expiry and type, without vid, files or token.
 */
package ru.cyvezo.transport.virtualcard

data class VirtualCardOpenData(
    val number: String? = null,
    val visualInfo: VirtualCardVisualInfo? = null,
    val expDate: String? = null,
    val type: Int = 0,
)
