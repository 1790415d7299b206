package stubs.server

import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle
import java.security.MessageDigest

/**
 * Stand-in for a physical CIPURSE transport card (the card is a device a test can't have), held in
 * memory: the master file 3F00 with the elementary file 2FF7 (the card's UID at bytes 8 and 10..15,
 * its auth block at bytes 8..23), and the transport application (AID [AID]) with one record file of
 * 16-byte records, three per card slot. It answers the APDUs the app sends over IsoDep through the
 * tag service: SELECT (00 A4), READ BINARY (00 B0), GET CHALLENGE (00 84), READ RECORD (04 B2: the
 * record, its 8-byte MAC and 90 00) and UPDATE RECORD (04 DC: 05 10, the record and its MAC under
 * the card [key]; a wrong MAC is refused with 69 88), with ISO 7816 status words for anything else.
 * The IsoDep a test hands the bytes on with is the test tree's `CardIsoDepShadow`.
 */
class StubCipurseCard(val uid: ByteArray, private val key: ByteArray, records: Int = 6) : StubTag() {

    private val file2FF7 = ByteArray(32).also {
        it[8] = uid[0]
        it[9] = 0x88.toByte()
        System.arraycopy(uid, 1, it, 10, 6)
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(uid), 0, it, 16, 8)
    }
    private val records = Array(records) { ByteArray(16) }
    private var selected = ""


    /** The AID the transport application answers to (any other is not found: 6A 82). */
    var aid: ByteArray = StubCrypto.hex("FF00FF554D0043415244000002")

    /** The tag as the NFC service delivers it: NfcA (SAK 0x20, an ISO 14443-4 card) and IsoDep. */
    fun tag(): Tag {
        val nfcA = Bundle().apply {
            putShort("sak", 0x20)
            putByteArray("atqa", byteArrayOf(0x44, 0x03))
        }
        // As for StubMifareCard: Robolectric's connect() only sets a flag, so IsoDep is marked connected
        return Tag(uid, intArrayOf(NFC_A, ISO_DEP), arrayOf(nfcA, Bundle()), 1, 0L, this)
            .apply { setConnectedTechnology(ISO_DEP) }
    }

    /** Record [number] (from 1) of the record file. */
    fun record(number: Int): ByteArray = records[number - 1].copyOf()

    fun setRecord(number: Int, data: ByteArray) = data.copyInto(records[number - 1])

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        val ins = data[1].toInt() and 0xFF
        val p1 = data[2].toInt() and 0xFF
        return ok(when {
            ins == 0xA4 && p1 == 0x04 -> if (data.copyOfRange(5, data.size).contentEquals(aid)) select("APP") else sw(0x6A82)
            ins == 0xA4 -> when (StubCrypto.toHex(data.copyOfRange(5, data.size)).uppercase()) {
                "3F00" -> select("3F00")
                "2FF7" -> if (selected == "3F00") select("2FF7") else sw(0x6A82)
                else -> sw(0x6A82)
            }
            ins == 0xB0 -> if (selected == "2FF7") file2FF7 + sw(0x9000) else sw(0x6986)
            ins == 0x84 -> StubCrypto.randomBytes(data[4].toInt()) + sw(0x9000)
            selected != "APP" -> sw(0x6986)
            p1 !in 1..records.size -> sw(0x6A83)
            ins == 0xB2 -> records[p1 - 1] + mac(p1, records[p1 - 1]) + sw(0x9000)
            ins == 0xDC && data.size == 31 -> {
                val record = data.copyOfRange(7, 23)
                if (data.copyOfRange(23, 31).contentEquals(mac(p1, record))) { records[p1 - 1] = record; sw(0x9000) }
                else sw(0x6988)
            }
            else -> sw(0x6D00)
        })
    }

    private fun select(file: String): ByteArray {
        selected = file
        return sw(0x9000)
    }

    private fun mac(record: Int, data: ByteArray) = mac(key, record, data)

    override fun getTechList(handle: Int): IntArray = intArrayOf(NFC_A, ISO_DEP)
    override fun getMaxTransceiveLength(technology: Int): Int = 261

    companion object {
        const val NFC_A = 1
        const val ISO_DEP = 3

        private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

        /** The MAC of a record as card and server make it: SHA-256 of key, record number and data, first 8 bytes. */
        fun mac(key: ByteArray, record: Int, data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(key + record.toByte() + data).copyOf(8)
    }
}
