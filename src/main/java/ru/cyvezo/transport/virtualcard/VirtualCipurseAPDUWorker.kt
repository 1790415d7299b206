/*
 * Single-method contract that turns one command byte array into a response byte array.
 */
package ru.cyvezo.transport.virtualcard

interface VirtualCipurseAPDUWorker {
    fun processAPDU(apdu: ByteArray): ByteArray
}
