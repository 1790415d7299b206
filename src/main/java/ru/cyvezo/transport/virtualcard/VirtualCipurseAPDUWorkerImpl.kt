/*
 * Acts as the card the card worker has selected, turning each command APDU from a reader into
 * response data followed by a status word. The service select binds that card and clears the
 * selected file, challenge and authentication, and every other command is refused until it has
 * happened. Reads of 5F02/5F03 and writes need a challenge that the reader has answered. Writes go
 * through save, which stores the changed copy and binds it. Every refusal passes through fail.
 */
package ru.cyvezo.transport.virtualcard

import app.prefs.Logging
import java.security.SecureRandom
import ru.cyvezo.transport.App

/**
 * Answers a reader's APDUs with the selected virtual card: MF 3F00 (the TLV of createMF), the
 * image records of 5F01, the IDF binary 5F02 and the VRF record 5F03. GET CHALLENGE gives a
 * 22-byte random; EXTERNAL AUTHENTICATE must carry calcCT of it and is answered with calcCP.
 * Reads of 5F02/5F03 and updates need that authentication. The card screen follows the reader
 * through App.AppState.setCardState: 1 reading, 2 card found (authenticated), 3 done, -2 failure.
 */
open class VirtualCipurseAPDUWorkerImpl(
    private val cardWorker: VirtualCipurseCardWorker,
    private val cryptoWorker: VirtualCipurseCryptoWorker
) : VirtualCipurseAPDUWorker {

    /**
     * Bound by the service select and replaced by save. While it is null, every other command is
     * answered SECURE_ERROR.
     */
    private var card: VirtualCard? = null
    private var selectedFile = 0
    /**
     * EXTERNAL AUTHENTICATE clears it before checking the cryptogram, so a failed or repeated
     * attempt needs a new GET CHALLENGE.
     */
    private var challenge: ByteArray? = null
    private var authenticated = false

    /** Whether image records may also be read with class byte 00 (READ_LF_PREFIX_00). */
    protected open val plainRecordReads = false

    /**
     * Any exception is logged and answered with ERROR, which also shows the failure state. This
     * includes getVUID finding no tag 4A, or a TLV length running past the MF.
     */
    override fun processAPDU(apdu: ByteArray): ByteArray {
        return try {
            process(apdu)
        } catch (e: Exception) {
            Logging.log("APDU_ERR", e.toString(), false)
            fail(VirtualCipurseStatusWord.ERROR)
        }
    }

    private fun process(apdu: ByteArray): ByteArray {
        if (apdu.startsWith(VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX)) {
            // With no selected card this returns ERROR before assigning, so any earlier binding
            // stays. Otherwise the previous session's challenge and authentication are dropped.
            card = cardWorker.getSelectedCard() ?: return fail(VirtualCipurseStatusWord.ERROR)
            selectedFile = 0x3F00
            challenge = null
            authenticated = false
            App.AppState.setCardState(1)
            return card!!.file3F00.data + VirtualCipurseStatusWord.SUCCESS
        }
        val card = card ?: return fail(VirtualCipurseStatusWord.SECURE_ERROR)
        when {
            apdu.contentEquals(VirtualCipurseAPDUConst.SELECT_MF) -> {
                selectedFile = 0x3F00
                return card.file3F00.data + VirtualCipurseStatusWord.SUCCESS
            }
            apdu.startsWith(VirtualCipurseAPDUConst.FINISH_PREFIX) -> {
                App.AppState.setCardState(3)
                return VirtualCipurseStatusWord.SUCCESS
            }
            // The size check guarantees bytes 5 and 6, which are read as a big-endian ID: 5F 02
            // gives 0x5F02.
            apdu.startsWith(VirtualCipurseAPDUConst.SELECT_FILE_PREFIX) && apdu.size >= 7 -> {
                val fileId = ((apdu[5].toInt() and 0xFF) shl 8) or (apdu[6].toInt() and 0xFF)
                val present = when (fileId) {
                    0x3F00 -> true
                    0x5F01 -> card.file5F01 != null
                    0x5F02 -> card.file5F02 != null
                    0x5F03 -> card.file5F03 != null
                    else -> false
                }
                // The earlier selection is kept, and the screen does not show failure.
                if (!present) return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                selectedFile = fileId
                return VirtualCipurseStatusWord.SUCCESS
            }
            apdu.contentEquals(VirtualCipurseAPDUConst.CHALLENGE_PREFIX) -> {
                val random = ByteArray(22)
                SecureRandom().nextBytes(random)
                challenge = random
                // A new challenge revokes any earlier authentication.
                authenticated = false
                return random + VirtualCipurseStatusWord.SUCCESS
            }
            apdu.startsWith(VirtualCipurseAPDUConst.AUTH_PREFIX) -> {
                val random = challenge ?: return fail(VirtualCipurseStatusWord.SECURE_ERROR)
                challenge = null
                val size = VirtualCipurseAPDUConst.AUTH_PREFIX.size
                // Exactly the 32 bytes after the header are taken as the cryptogram, and anything
                // beyond them is ignored.
                if (apdu.size < size + 32) return fail(VirtualCipurseStatusWord.ERROR)
                val vUID = getVUID(card.file3F00.data)
                val cT = apdu.copyOfRange(size, size + 32)
                // The expected cryptogram is rebuilt from the card's vid, the vUID in its MF and
                // the challenge, then compared byte for byte.
                if (!cT.contentEquals(cryptoWorker.calcCT(card.vid, vUID, random))) {
                    return fail(VirtualCipurseStatusWord.SECURE_ERROR)
                }
                authenticated = true
                App.AppState.setCardState(2)
                return cryptoWorker.calcCP(card.vid, vUID, random) + VirtualCipurseStatusWord.SUCCESS
            }
            apdu.contentEquals(VirtualCipurseAPDUConst.READ_IDF) -> {
                if (!authenticated) return fail(VirtualCipurseStatusWord.SECURE_ERROR)
                val idf = card.file5F02 ?: return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                return idf.data + VirtualCipurseStatusWord.SUCCESS
            }
            apdu.contentEquals(VirtualCipurseAPDUConst.READ_VRF) -> {
                if (!authenticated) return fail(VirtualCipurseStatusWord.SECURE_ERROR)
                val vrf = card.file5F03 ?: return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                return vrf.data + VirtualCipurseStatusWord.SUCCESS
            }
            apdu.startsWith(VirtualCipurseAPDUConst.READ_LF_PREFIX) ||
                (plainRecordReads && apdu.startsWith(VirtualCipurseAPDUConst.READ_LF_PREFIX_00)) -> {
                // P1 is a 1-based record number: P1 2 returns records[1], while 0 or a number past
                // the end gives RECORD_NOT_FOUND. These reads need no authentication.
                val record = apdu[2].toInt() and 0xFF
                val records = card.file5F01?.records ?: return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                if (record < 1 || record > records.size) return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                return records[record - 1] + VirtualCipurseStatusWord.SUCCESS
            }
            apdu.startsWith(VirtualCipurseAPDUConst.UPDATE_IDF_PREFIX) -> {
                if (!authenticated) return fail(VirtualCipurseStatusWord.SECURE_ERROR)
                val size = VirtualCipurseAPDUConst.UPDATE_IDF_PREFIX.size
                if (apdu.size < size + 32) return fail(VirtualCipurseStatusWord.ERROR)
                // The 32 bytes after the header replace 5F02, whether or not the card had that
                // file.
                save(card.copy(file5F02 = BinaryFile(apdu.copyOfRange(size, size + 32))))
                return VirtualCipurseStatusWord.SUCCESS
            }
            apdu.startsWith(VirtualCipurseAPDUConst.UPDATE_LF_PREFIX) -> {
                if (!authenticated) return fail(VirtualCipurseStatusWord.SECURE_ERROR)
                val record = apdu[2].toInt() and 0xFF
                val records = card.file5F01?.records ?: return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                if (record < 1 || record > records.size) return fail(VirtualCipurseStatusWord.RECORD_NOT_FOUND)
                // The record data follows the 4 header bytes and the postfix. With a 3-byte
                // postfix it would be bytes 7 to 22, and only those 16 bytes are kept.
                val start = 4 + VirtualCipurseAPDUConst.UPDATE_IMAGE_POSTFIX.size
                if (apdu.size < start + 16) return fail(VirtualCipurseStatusWord.ERROR)
                // This is a copy, so the records of the card held until save are not changed in
                // place.
                val updated = records.toMutableList()
                updated[record - 1] = apdu.copyOfRange(start, start + 16)
                save(card.copy(file5F01 = LinearRecordFile(updated)))
                return VirtualCipurseStatusWord.SUCCESS
            }
        }
        return fail(VirtualCipurseStatusWord.ERROR)
    }

    /** Stores what the reader wrote and marks the card as changed on the phone. */
    private fun save(updated: VirtualCard) {
        // The card is stored, marked as changed, then rebound, so later reads in this session
        // return what was written.
        cardWorker.updateCard(updated)
        cardWorker.putToUpdatedCardList(updated.vid)
        card = updated
    }

    /** A missing file or record is only answered; any other refusal shows the failure. */
    private fun fail(statusWord: ByteArray): ByteArray {
        // The check compares by identity, so only the RECORD_NOT_FOUND constant itself skips the
        // failure state, not an equal array.
        if (statusWord !== VirtualCipurseStatusWord.RECORD_NOT_FOUND) App.AppState.setCardState(-2)
        return statusWord
    }

    /** The 10-byte value of tag 4A (uid + "NVC") inside the MF's tag 88. */
    private fun getVUID(mf: ByteArray): ByteArray {
        // Index 2 skips the outer tag and its one-byte length, and each entry is a tag, a one-byte
        // length and its value. For 88 L 4A 0A …, the first tag is 4A with length 10, so bytes 4
        // to 13 are returned.
        var index = 2
        while (index + 1 < mf.size) {
            val tag = mf[index].toInt() and 0xFF
            val length = mf[index + 1].toInt() and 0xFF
            if (tag == 0x4A) return mf.copyOfRange(index + 2, index + 2 + length)
            index += 2 + length
        }
        throw IllegalStateException("no UID in MF")
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && copyOfRange(0, prefix.size).contentEquals(prefix)
}
