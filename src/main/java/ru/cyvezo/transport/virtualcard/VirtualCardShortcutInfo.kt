/*
 * Per-card shortcut data: vid as id, label number, colors, name.
 */
package ru.cyvezo.transport.virtualcard

data class VirtualCardShortcutInfo(
    val vid: String,
    val number: String,
    val color: Int,
    val name: String = "",
    val cardColor: String? = null,
)
