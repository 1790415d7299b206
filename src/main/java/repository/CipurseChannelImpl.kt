/*
 * Talks to a contactless card over one IsoDep connection, sending raw APDUs and turning every
 * failure into an APIException code. checkCipurseSupport must run first: it opens the connection
 * kept in isoDep and fills uid and authBlock from the file it reads. Every other exchange
 * dereferences isoDep with !!, so a call made before a successful connect ends in APIException.
 * readBlock fetches three consecutive records per block, dumpTag maps a configured sector number
 * to that block index, and getBlocks cuts the 16-byte data parts back out of the joined answers.
 * writeBlocks and transceive2 send prepared commands and accept only a closing 90 00 status word.
 */
package repository

import android.nfc.Tag
import android.nfc.tech.IsoDep
import app.util.AppHelpers
import app.error.APIException
import app.prefs.FeatureFlags
import app.prefs.HexUtils
import app.prefs.Logging
import app.prefs.hexToBytes

class CipurseChannelImpl : CipurseWorker {

    /**
     * Shared by all exchanges and replaced each time checkCipurseSupport gets a non-null tag.
     */
    private var isoDep: IsoDep? = null
    /**
     * Set by checkCipurseSupport from bytes 8 and 10 to 15 of the file it reads, which gives 7
     * bytes; stays null until such a read succeeds.
     */
    private var uid: ByteArray? = null
    /**
     * Bytes 8 through 23 of that same read, 16 bytes in all.
     */
    private var authBlock: ByteArray? = null


    @Throws(APIException::class)
    override fun getChallenge(): ByteArray {
        try {
            // A null isoDep and a failed exchange both surface as APIException(-21); the answer is
            // returned whole, without a status word check.
            return isoDep!!.transceive("0084000016".hexToBytes())
        } catch (e: Exception) {
            throw APIException(-21)
        }
    }

    override fun getUid(): ByteArray? = uid

    override fun getAuthBlock(): ByteArray? = authBlock

    /**
     * Returns true only when the final select answers 90 00; a null tag, a tag without IsoDep or
     * any exception gives false.
     */
    override fun checkCipurseSupport(tag: Tag?): Boolean {
        try {
            Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT", false)
            if (tag != null) {
                Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 0 ", false)
                try {
                    // The previous connection is closed first and any error from that close is
                    // ignored, so a lost tag does not block reconnecting.
                    isoDep?.close()
                } catch (e: Exception) {

                }
                Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 1", false)
                // IsoDep.get returns null for a tag without IsoDep, which leaves isoDep null and
                // makes the isConnected check below fail.
                isoDep = IsoDep.get(tag)
                Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 2", false)
                isoDep?.connect()
                Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 3", false)
                // 15000 ms timeout for each exchange on this connection.
                isoDep?.setTimeout(15000)
                Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 4", false)
                return if (isoDep?.isConnected == true) {
                    Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 5", false)
                    try {
                        isoDep!!.transceive("00A40000023F00".hexToBytes()) // Select Root
                        Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 6", false)
                        isoDep!!.transceive("00A40000022FF7".hexToBytes()) // Select file 2FF7
                        Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 7", false)
                        val data = isoDep!!.transceive("00B0000000".hexToBytes()) // Running command Read Binary
                        Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 8", false)
                        // The answer needs at least 16 bytes here and 24 for the slice below; a
                        // shorter one throws and the method returns false.
                        uid = byteArrayOf(
                            data[8], data[10], data[11], data[12], data[13], data[14], data[15]
                        )
                        Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT 9", false)
                        // uid and authBlock stay set even if the select below fails.
                        authBlock = data.sliceArray(8..23)
                        Logging.logger.log("Cipurse UID", HexUtils.toHex(uid!!), false)
                        Logging.logger.log("Cipurse", "SELECT AID", false)
                        val res = isoDep!!.transceive("00A404000DFF00FF554D0043415244000002".hexToBytes())
                        Logging.logger.log("Cipurse", "SELECT AID RESULT = " + HexUtils.toHex(res), false)
                        // Compares the last two bytes, the status word, with 90 00; an answer
                        // under two bytes throws and yields false.
                        byteArrayOf(res[res.size -1 -1], res[res.size - 1]).contentEquals("9000".hexToBytes())
                    } catch (e: Exception) {
                        Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT ERR: " + e.message, false)
                        false
                    }
                } else {
                    Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT err5", false)
                    false
                }
            } else return false
        } catch (e: Exception) {
            Logging.logger.log("Cipurse", "START CHECK CIPURSE SUPPORT ERR0: " + e.message, false)
            return false
        }
    }

    @Throws(APIException::class)
    override fun writeBlocks(data: ByteArray) : Boolean {
        try {
            // Cuts the input into three 31-byte commands from bytes 0 to 92, so it must hold at
            // least 93 bytes; anything past byte 92 is never sent.
            val data1 = data.sliceArray(0..30)
            val data2 = data.sliceArray(31..61)
            val data3 = data.sliceArray(62..92)
            var res = isoDep!!.transceive(data1)
            Logging.logger.log("CIPURSE WRITE B1", HexUtils.toHex((data1)) + " : " + HexUtils.toHex((res)), false)
            // Stops at the first command not answered with 90 00, so later chunks are not sent;
            // the APIException thrown here is caught below and rethrown with the same -22 code.
            if (!byteArrayOf(res[res.size -1 -1], res[res.size - 1]).contentEquals("9000".hexToBytes())) throw APIException(-22)
            res = isoDep!!.transceive(data2)
            Logging.logger.log("CIPURSE WRITE B2", HexUtils.toHex((data2)) + " : " + HexUtils.toHex((res)), false)
            if (!byteArrayOf(res[res.size -1 -1], res[res.size - 1]).contentEquals("9000".hexToBytes())) throw APIException(-22)
            res = isoDep!!.transceive(data3)
            Logging.logger.log("CIPURSE WRITE B3", HexUtils.toHex((data3)) + " : " + HexUtils.toHex((res)), false)
            if (!byteArrayOf(res[res.size -1 -1], res[res.size - 1]).contentEquals("9000".hexToBytes())) throw APIException(-22)
            return true
        } catch (e: Exception) {
            throw APIException(-22)
        }
    }

    @Throws(APIException::class)
    override fun readBlock(block: Int) : ByteArray {
        try {
            // Each block spans three records: block 2 reads records 7, 8 and 9.
            val blockIndex = block * 3

            val data1 = isoDep!!.transceive(
                ("04B2" + AppHelpers.hex(blockIndex + 1) + "0C02051000").hexToBytes()
            )
            val a = HexUtils.toHex(data1)

            val data2 = isoDep!!.transceive(
                ("04B2" + AppHelpers.hex(blockIndex + 2) + "0C02051000").hexToBytes()
            )
            val b = HexUtils.toHex(data2)

            val data3 = isoDep!!.transceive(
                ("04B2" + AppHelpers.hex(blockIndex + 3) + "0C02051000").hexToBytes()
            )
            val c = HexUtils.toHex(data3)

            // Joins the three answers in order through their hex text; each answer is kept whole,
            // trailing bytes included.
            return (a + b + c).hexToBytes()
        } catch (e: Exception) {
            throw APIException(-21)
        }
    }

    @Throws(APIException::class)
    override fun transceive2(data: ByteArray) : ByteArray {
        try {
            Logging.logger.log("Cipurse", HexUtils.toHex(data), false)
            val res = isoDep!!.transceive(data)
            Logging.logger.log("Cipurse", HexUtils.toHex(res), false)
            // Any other status word throws; the catch below rethrows it as APIException(-21), the
            // same code used for a missing connection.
            if (!byteArrayOf(res[res.size -1 -1], res[res.size - 1]).contentEquals("9000".hexToBytes())) throw APIException(-21)
            return res
        } catch (e: Exception) {
            throw APIException(-21)
        }
    }

    /**
     * A sector missing from the configured list gives index -1, so readBlock gets block -1; a
     * non-numeric sector throws NumberFormatException from toInt before any card exchange.
     */
    @Throws(APIException::class)
    override fun dumpTag(sector: String) : ByteArray {
        // The sector's slot is its position among the configured sectors, as in the sync read
        return readBlock(FeatureFlags.getCardSectors().map { it.sector }.indexOf(sector.toInt()))
    }

    /**
     * Images under 68 bytes, the end of the last slice, give an empty list; the sector argument is
     * not used.
     */
    override fun getBlocks(sector: String, image: ByteArray) : List<String> {
        // Each record answer carries 16 data bytes followed by 10 more, as in the sync image
        if (image.size < 68) return emptyList()
        return listOf(
            HexUtils.toHex(image.sliceArray(0..15)),
            HexUtils.toHex(image.sliceArray(26..41)),
            HexUtils.toHex(image.sliceArray(52..67))
        )
    }
}
