/*
 * Groups a virtual card's identifier, display details and file contents into one immutable value.
 */
package ru.cyvezo.transport.virtualcard

/**
 * Only vid and file3F00 have no defaults, so every construction must supply both.
 */
data class VirtualCard(
    val vid: String,
    val number: String? = null,
    val visualInfo: VirtualCardVisualInfo? = null,
    val expDate: String? = null,
    val file3F00: BinaryFile,
    val file5F01: LinearRecordFile? = null,
    val file5F02: BinaryFile? = null,
    val file5F03: ValueRecordFile? = null,
    val token: String? = null,
    val type: Int = 0,
)
