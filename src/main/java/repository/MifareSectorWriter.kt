package repository

import app.prefs.HexUtils
import app.prefs.Logging
import app.prefs.MifareReader
import java.nio.ByteBuffer
import java.util.Arrays

class MifareSectorWriter(
    private val sectorIndex: Int,
    private val dataPartOld: ByteArray,
    private val dataPart: ByteArray,
    private val keyData: ByteArray,
    private val reader: MifareWorker
) {
    /**
     * Writes data to the specified sector on the tag.
     *
     * @param sectorIndex the index of the target sector.
     * @param dataPartOld the original 48-byte data part of the sector.
     * @param dataPart the new 48-byte data part of the sector to write.
     * @param keyData the authentication key.
     * @return true if write operation was successful; false otherwise.
     * @throws Exception if reading or writing fails.
     */
    fun writeSector(): Boolean {
        Logging.logQuiet("WRITE_SECTOR_$sectorIndex", "OLD:" + HexUtils.toHex(dataPartOld) + "  NEW:" + HexUtils.toHex(dataPart))
        val reversedByteArrayNew = ByteArray(4)
        reversedByteArrayNew[0] = dataPart[3]
        reversedByteArrayNew[1] = dataPart[2]
        reversedByteArrayNew[2] = dataPart[1]
        reversedByteArrayNew[3] = dataPart[0]
        val reversedByteArrayOld = ByteArray(4)
        reversedByteArrayOld[0] = dataPartOld[3]
        reversedByteArrayOld[1] = dataPartOld[2]
        reversedByteArrayOld[2] = dataPartOld[1]
        reversedByteArrayOld[3] = dataPartOld[0]
        // Convert the reversed byte array to a 32-bit integer using ByteBuffer
        val bb = ByteBuffer.wrap(reversedByteArrayOld) // Big-endian order
        // The first four bytes of the data part are stored low byte first, so they are reversed
        // before ByteBuffer reads them as a big-endian int; bytes 01 00 00 00 become 00 00 00 01,
        // i.e. 1.
        val newValue = ByteBuffer.wrap(reversedByteArrayNew).getInt() // Big-endian order
        // Block 0 can only be decremented, so the distance to the new value is the amount to
        // subtract; old 10 and new 7 give 3. A higher new value gives a negative amount, which the
        // decrement refuses, so the write fails instead of draining the block.
        var value = bb.getInt() - newValue
        var block0Success = value == 0
        var block1Success = Arrays.equals(Arrays.copyOfRange(dataPartOld, 16, 32), Arrays.copyOfRange(dataPart, 16, 32))
        var block2Success = Arrays.equals(
            Arrays.copyOfRange(dataPartOld, 32, 48),
            Arrays.copyOfRange(dataPart, 32, 48)
        )
        Logging.log(
            "WRITE SECTOR",
            "block0Success:$block0Success  block1Success:$block1Success  block2Success:$block2Success",
            false
        )
        var attempt = 0
        var writeSuccess = false
        // Up to three passes; blocks already confirmed are skipped on later passes, so only failed
        // blocks are written again.
        while (attempt < 3) {
            // Write Block 1 if not already successful
            if (!block1Success) {
                MifareWorkerImpl.writeBlockSync(reader, sectorIndex, 1, keyData, dataPart)
                val check1 = MifareWorkerImpl.readBlockSync(sectorIndex, 1, reader, keyData)
                // A block counts as written only when the read-back equals bytes 16..31 of the
                // data part; a failed or null read leaves it unconfirmed for the next pass.
                if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(dataPart, 16, 32), check1)) {
                    block1Success = true
                }
            }
            // Write Block 2 if not already successful
            if (!block2Success) {
                MifareWorkerImpl.writeBlockSync(reader, sectorIndex, 2, keyData, dataPart)
                val check2 = MifareWorkerImpl.readBlockSync(sectorIndex, 2, reader, keyData)
                if (java.util.Arrays.equals(
                        java.util.Arrays.copyOfRange(
                            dataPart,
                            32,
                            48
                        ), check2
                    )
                ) {
                    block2Success = true
                }
            }
            // Decrement Block 0 if not already successful
            if (!block0Success) {
                // A separate MifareReader does the decrement while holding the reader's lock; it
                // is not closed when the decrement status is non-zero, and either failure throws,
                // ending all retries.
                synchronized(reader) {
                    val mReader = MifareReader()
                    if (!mReader.isTagConnected()) {
                        mReader.close()
                        throw Exception("Reader is not connected 4.")
                    }
                    val status: Int
                    status = mReader.decrementValueBlock(sectorIndex, value, keyData)
                    if (status != 0) {
                        throw java.lang.Exception("Decrementing error: sector = $sectorIndex, mStatus = $status")
                    }
                    mReader.close()
                }

                // Throws if block 0 cannot be read back.
                val currentValueBytes = MifareWorkerImpl.readBlockSync(sectorIndex, 0, reader, keyData)!!
                val reversedCurrentValue = ByteArray(4)
                reversedCurrentValue[0] = currentValueBytes[3]
                reversedCurrentValue[1] = currentValueBytes[2]
                reversedCurrentValue[2] = currentValueBytes[1]
                reversedCurrentValue[3] = currentValueBytes[0]
                val currentValueBuffer: ByteBuffer = ByteBuffer.wrap(reversedCurrentValue)
                // The remaining distance is recomputed from the value read back, so a retry
                // subtracts only what is still missing rather than the original amount.
                value = currentValueBuffer.getInt() - newValue
                if (value == 0) {
                    block0Success = true
                }
            }
            Logging.log(
                "WRITE SECTOR",
                "block0Success:$block0Success  block1Success:$block1Success  block2Success:$block2Success",
                false
            )
            // Check if all operations were successful
            if (block0Success && block1Success && block2Success) {
                writeSuccess = true
                break
            } else {
                attempt++
                writeSuccess = false
            }
        }
        // False after three passes without all three blocks matching.
        return writeSuccess
    }
}
