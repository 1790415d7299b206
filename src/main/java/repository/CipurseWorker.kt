package repository

import android.nfc.Tag
import app.error.APIException

interface CipurseWorker {

    // Cipurse
    @Throws(APIException::class)
    fun getChallenge() : Any

    val uid : Any?

    fun getAuthBlock() : Any?

    fun checkCipurseSupport(tag: Tag?) : Boolean?

    @Throws(APIException::class)
    fun writeBlocks(data: ByteArray) : Boolean?

    @Throws(APIException::class)
    fun readBlock(i: Int) : Any

    @Throws(APIException::class)
    fun transceive2(data: ByteArray) : Any
}
