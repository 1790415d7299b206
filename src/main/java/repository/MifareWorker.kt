package repository

import android.nfc.Tag
import app.error.APIException

/**
 * MIFARE Classic access for the card reader: tag check, UID and sector reads with Key B.
 */
interface MifareWorker {
    @Throws(APIException::class)
    fun checkMifare(tag: Tag): Boolean

    fun getUid(): ByteArray?

    fun readBlock(sector: Int, key: ByteArray): ByteArray?
}
