/*
 * Byte-array-to-hex function object, identical in behaviour to CardFingerprintHex and
 * DataForStatusHex.
 */
package ru.cyvezo.transport.virtualcard

import app.prefs.HexUtils

object RequestDataHex : Function1<ByteArray, CharSequence> {
    override fun invoke(it: ByteArray): CharSequence =
        HexUtils.toHex(it)
}
