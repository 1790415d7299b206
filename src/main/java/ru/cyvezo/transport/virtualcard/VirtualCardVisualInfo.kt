/*
 * Immutable value pairing a display name with an integer color.
 */
package ru.cyvezo.transport.virtualcard

data class VirtualCardVisualInfo(
    val name: String,
    val color: Int
)
