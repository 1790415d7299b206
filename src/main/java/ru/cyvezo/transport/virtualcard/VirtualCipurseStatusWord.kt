/*
 * Two-byte status words held as shared ByteArray instances, so writing into one changes it for
 * every reader.
 */
package ru.cyvezo.transport.virtualcard

object VirtualCipurseStatusWord {

    val SUCCESS = byteArrayOf(0x90.toByte(), 0x00)
    val RECORD_NOT_FOUND = byteArrayOf(0x6A, 0x83.toByte())
    val ERROR = byteArrayOf(0x66, 0x6F)
    val SECURE_ERROR = byteArrayOf(0x69, 0x82.toByte())

}
