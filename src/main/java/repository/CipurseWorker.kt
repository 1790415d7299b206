/*
 * Declares the card operations a channel must offer: a support check on a Tag, then challenge,
 * record reads, block writes, raw exchange and sector dumps, most declared to throw APIException,
 * plus splitting a read image into hex blocks.
 */
package repository

import android.nfc.Tag
import app.error.APIException

interface CipurseWorker {

    // Cipurse
    @Throws(APIException::class)
    fun getChallenge() : ByteArray

    fun getUid() : ByteArray?

    fun getAuthBlock() : ByteArray?

    fun checkCipurseSupport(tag: Tag?) : Boolean

    @Throws(APIException::class)
    fun writeBlocks(data: ByteArray) : Boolean

    @Throws(APIException::class)
    fun readBlock(i: Int) : ByteArray

    @Throws(APIException::class)
    fun transceive2(data: ByteArray) : ByteArray

    @Throws(APIException::class)
    fun dumpTag(sector: String) : ByteArray

    fun getBlocks(sector: String, image: ByteArray) : List<String>
}
