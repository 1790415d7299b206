package stubs.server

import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle

/**
 * Stand-in for a physical MIFARE Classic 1K transport card (the card is a device a test can't
 * have): 16 sectors of 4 blocks of 16 bytes held in memory, each sector opened with the Key B of
 * its trailer (block 3, bytes 10..15), with value blocks decremented into a register and
 * transferred back. It answers the raw commands android.nfc.tech.MifareClassic sends through the
 * tag service (authenticate 0x60/0x61, read 0x30, write 0xA0, decrement 0xC0, transfer 0xB0), so
 * the app's own reader code runs unchanged on the [tag] it hands out. Taking the card away
 * ([present] = false) makes every command fail as a lost tag.
 */
class StubMifareCard(val uid: ByteArray) : StubTag() {

    private val blocks = Array(64) { ByteArray(16) }
    private var authenticatedSector = -1
    private var register: Int? = null


    /** Commands received, in order (for a test to check what was written). */
    val commands = mutableListOf<ByteArray>()
    /** Sectors whose blocks open but fail every read, as a worn card does. */
    val unreadable = mutableSetOf<Int>()

    init {
        for (sector in 0 until 16) setKeyB(sector, ByteArray(6) { 0xFF.toByte() })
    }

    /** The tag as the NFC service delivers it: NfcA (SAK 0x08, ATQA 0x0004) and MifareClassic. */
    fun tag(): Tag {
        val nfcA = Bundle().apply {
            putShort("sak", 0x08)
            putByteArray("atqa", byteArrayOf(0x04, 0x00))
        }
        // Robolectric's ShadowBasicTagTechnology.connect() only sets a flag, so the tag is handed out
        // with MifareClassic already marked connected, as MifareClassic checks before each command
        return Tag(uid, intArrayOf(NFC_A, MIFARE_CLASSIC), arrayOf(nfcA, Bundle(nfcA)), 1, 0L, this)
            .apply { setConnectedTechnology(MIFARE_CLASSIC) }
    }

    fun setKeyB(sector: Int, key: ByteArray) {
        System.arraycopy(key, 0, blocks[sector * 4 + 3], 10, 6)
    }

    fun block(sector: Int, block: Int): ByteArray = blocks[sector * 4 + block].copyOf()

    fun setBlock(sector: Int, block: Int, data: ByteArray) {
        System.arraycopy(data, 0, blocks[sector * 4 + block], 0, 16)
    }

    /** Writes [value] into block 0 of the sector in value-block format. */
    fun setValue(sector: Int, value: Int) {
        blocks[sector * 4] = valueBlock(value, sector * 4)
    }

    /** The value of block 0 of the sector (bytes 0..3, least significant first). */
    fun value(sector: Int): Int = readInt(blocks[sector * 4])

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        commands.add(data.copyOf())
        if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        val cmd = data[0].toInt() and 0xFF
        val block = if (data.size > 1) data[1].toInt() and 0xFF else -1
        if (block !in 0 until 64) return fail()
        val sector = block / 4
        return when (cmd) {
            0x60, 0x61 -> {
                val key = data.copyOfRange(6, 12)
                val stored = if (cmd == 0x61) blocks[sector * 4 + 3].copyOfRange(10, 16)
                             else blocks[sector * 4 + 3].copyOfRange(0, 6)
                if (key.contentEquals(stored)) {
                    authenticatedSector = sector
                    ok(ByteArray(0))
                } else {
                    authenticatedSector = -1
                    fail()
                }
            }
            0x30 -> if (sector == authenticatedSector && sector !in unreadable) ok(blocks[block].copyOf()) else fail()
            0xA0 -> if (sector == authenticatedSector && data.size >= 18) {
                System.arraycopy(data, 2, blocks[block], 0, 16)
                ok(ByteArray(0))
            } else fail()
            0xC0, 0xC1 -> if (sector == authenticatedSector && isValueBlock(blocks[block])) {
                val operand = readInt(data.copyOfRange(2, 6))
                val current = readInt(blocks[block])
                register = if (cmd == 0xC0) current - operand else current + operand
                ok(ByteArray(0))
            } else fail()
            0xB0 -> {
                val value = register
                if (sector == authenticatedSector && value != null) {
                    blocks[block] = valueBlock(value, block)
                    register = null
                    ok(ByteArray(0))
                } else fail()
            }
            else -> fail()
        }
    }

    override fun reconnect(handle: Int): Int {
        authenticatedSector = -1
        return 0
    }
    override fun getTechList(handle: Int): IntArray = intArrayOf(NFC_A, MIFARE_CLASSIC)
    override fun getMaxTransceiveLength(technology: Int): Int = 253

    private fun fail() = TransceiveResult(TransceiveResult.RESULT_FAILURE, null)

    companion object {
        const val NFC_A = 1
        const val MIFARE_CLASSIC = 8

        private fun readInt(b: ByteArray): Int =
            (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8) or
                ((b[2].toInt() and 0xFF) shl 16) or ((b[3].toInt() and 0xFF) shl 24)

        private fun writeInt(value: Int, out: ByteArray, offset: Int) {
            for (i in 0..3) out[offset + i] = (value ushr (8 * i)).toByte()
        }

        private fun valueBlock(value: Int, address: Int): ByteArray {
            val b = ByteArray(16)
            writeInt(value, b, 0)
            writeInt(value.inv(), b, 4)
            writeInt(value, b, 8)
            b[12] = address.toByte()
            b[13] = address.inv().toByte()
            b[14] = address.toByte()
            b[15] = address.inv().toByte()
            return b
        }

        private fun isValueBlock(b: ByteArray): Boolean =
            readInt(b) == readInt(b.copyOfRange(8, 12)) && readInt(b) == readInt(b.copyOfRange(4, 8)).inv()
    }
}
