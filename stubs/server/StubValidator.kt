package stubs.server

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for a transport validator (a device a test can't have) reading a phone's virtual card over
 * HCE: it selects the region's [aid], reads the card's UID from the MF it answers, proves itself with
 * the card's PROCESSING key that the backend gives validators ([keyOf] by UID; challenge, then the
 * EXTERNAL AUTHENTICATE cryptogram, and checks the card's answer), reads the image records of 5F01,
 * the IDF (5F02) and the value record (5F03), and ends the exchange. [transceive] is the phone's side.
 */
class StubValidator(private val aid: String, private val keyOf: (uid: String) -> ByteArray?) {

    /** What a validator read from a card: its UID, the image records, the IDF and the value record. */
    class Reading(val uid: String, val records: List<ByteArray>, val idf: ByteArray, val vrf: ByteArray)

    class Refused(message: String) : Exception(message)

    fun read(transceive: (ByteArray) -> ByteArray): Reading {
        fun send(hex: String, data: ByteArray = ByteArray(0)): ByteArray {
            val answer = transceive(StubCrypto.hex(hex) + data)
            val sw = StubCrypto.toHex(answer.copyOfRange(answer.size - 2, answer.size))
            if (sw != "9000") throw Refused("$hex: $sw")
            return answer.copyOf(answer.size - 2)
        }
        val mf = send("00A40400" + "%02X".format(aid.length / 2) + aid)
        val vUid = tag(mf, 0x4A) // uid + "NVC"
        val uid = StubCrypto.toHex(vUid.copyOf(7))
        val key = keyOf(uid) ?: throw Refused("no key for $uid")
        val challenge = send("0084000016")
        val cp = send("0082000120", aes(key, mix(vUid, challenge, terminal = true)))
        if (!cp.contentEquals(aes(key, mix(vUid, challenge, terminal = false)))) throw Refused("card cryptogram")
        send("00A40000025F01")
        val records = (1..3).map { send("04B2%02X0C02011000".format(it)) }
        val idf = send("04B0820002012000")
        val vrf = send("04B2011C02010C00")
        send("00A400000B")
        return Reading(uid, records, idf, vrf)
    }

    /** The value of [tag] inside the MF's template 88. */
    private fun tag(mf: ByteArray, tag: Int): ByteArray {
        var i = 2
        while (i + 1 < mf.size) {
            val len = mf[i + 1].toInt() and 0xFF
            if ((mf[i].toInt() and 0xFF) == tag) return mf.copyOfRange(i + 2, i + 2 + len)
            i += 2 + len
        }
        throw Refused("no tag %02X in MF".format(tag))
    }

    /**
     * The 32-byte block of a cryptogram: the 10-byte vUID woven into the 22-byte challenge. The terminal's
     * takes the challenge from its end and the vUID from its start; the card's the other way round.
     */
    private fun mix(vUid: ByteArray, r: ByteArray, terminal: Boolean): ByteArray {
        val out = ByteArray(32)
        var o = 0
        var ri = if (terminal) 21 else 0
        for (k in 0 until 10) {
            repeat(2) { out[o++] = r[ri]; ri += if (terminal) -1 else 1 }
            out[o++] = vUid[if (terminal) k else 9 - k]
        }
        repeat(2) { out[o++] = r[ri]; ri += if (terminal) -1 else 1 }
        return out
    }

    private fun aes(key: ByteArray, block: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/NoPadding")
        .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }.doFinal(block)
}
