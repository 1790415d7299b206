package stubs.server

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult

/**
 * What the card stand-ins (StubMifareCard, StubCipurseCard: devices) answer alike through the tag service: present
 * until taken away ([present] = false), no NDEF, fixed timeouts. Each card adds its techs, frame size and commands.
 */
abstract class StubTag : INfcTag.Stub() {
    var present = true

    override fun connect(handle: Int, technology: Int): Int = if (present) 0 else -1
    override fun reconnect(handle: Int): Int = 0
    override fun isNdef(handle: Int): Boolean = false
    override fun isPresent(handle: Int): Boolean = present
    override fun ndefRead(handle: Int): NdefMessage? = null
    override fun ndefWrite(handle: Int, msg: NdefMessage?): Int = -1
    override fun ndefMakeReadOnly(handle: Int): Int = -1
    override fun ndefIsWritable(handle: Int): Boolean = false
    override fun formatNdef(handle: Int, key: ByteArray?): Int = -1
    override fun rediscover(handle: Int): Tag? = null
    override fun setTimeout(technology: Int, timeout: Int): Int = 0
    override fun getTimeout(technology: Int): Int = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int): Boolean = false
    override fun getExtendedLengthApdusSupported(): Boolean = false
    override fun isTagUpToDate(cookie: Long): Boolean = true

    protected fun ok(data: ByteArray) = TransceiveResult(TransceiveResult.RESULT_SUCCESS, data)
}
