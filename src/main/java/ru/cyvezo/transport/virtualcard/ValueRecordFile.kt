/*
 * Wraps raw bytes. As a data class over a ByteArray, equality and hashing compare array
 * references, not contents.
 */
package ru.cyvezo.transport.virtualcard

data class ValueRecordFile(
    val data: ByteArray
)
