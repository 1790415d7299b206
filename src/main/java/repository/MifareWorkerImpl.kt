package repository

import android.nfc.Tag
import app.error.APIException
import app.prefs.MifareReader
import app.prefs.MifareReader.NfcHelper

class MifareWorkerImpl : MifareWorker {

    companion object {
        /**
         * Reads one 16-byte block of the sector; null when the tag is not connected or the read
         * fails.
         */
        fun readBlockSync(sector: Int, block: Int, reader: MifareWorker, key: ByteArray): ByteArray? {
            synchronized(reader) {
                val mReader = MifareReader()
                if (!mReader.isTagConnected()) {
                    mReader.close()
                    return null
                }
                val data = mReader.readBlock(sector, block, key)
                mReader.close()
                return data
            }
        }

        /**
         * Writes bytes block*16 until block*16+16 of the sector image to the block; returns the
         * reader's status, 0 on success.
         */
        fun writeBlockSync(reader: MifareWorker, sector: Int, block: Int, key: ByteArray, data: ByteArray): Int {
            synchronized(reader) {
                val mReader = MifareReader()
                if (!mReader.isTagConnected()) {
                    mReader.close()
                    return -1
                }
                val status = mReader.writeBlock2(data.copyOfRange(block * 16, block * 16 + 16), sector, key, block)
                mReader.close()
                return status
            }
        }
    }

    override fun checkMifare(tag: Tag): Boolean {
        return when (NfcHelper.classifyTag(tag)) {
            0 -> true
            // A MIFARE Classic tag the phone cannot read; the dual-interface SAKs (-2) are left
            // to the CIPURSE check
            -1 -> throw APIException(-23)
            else -> false
        }
    }

    override fun getUid(): ByteArray? = MifareReader.tagId

    /**
     * Reads blocks 0 to 2 of the sector, 48 bytes in all; null when any of them cannot be read.
     */
    override fun readBlock(sector: Int, key: ByteArray): ByteArray? {
        val image = ByteArray(48)
        for (block in 0..2) {
            val data = readBlockSync(sector, block, this, key) ?: return null
            System.arraycopy(data, 0, image, block * 16, 16)
        }
        return image
    }
}
