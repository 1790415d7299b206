/*
 * Reads one configured sector of a Cipurse card and turns it into card options. The sector's
 * position in the feature-flag list decides the path: the first sector authenticates before
 * reading, while any other sector reads first and then authenticates and re-reads if the block is
 * not empty. Each successful read stores the raw block in keysBySector and a 48-byte hash in
 * uidsBySector, which getCipurseCardState later uses.
 */
package repository

import app.error.APIException
import app.prefs.CryptoUtils2
import app.prefs.FeatureFlags
import app.prefs.HexUtils
import app.prefs.Logging as Logger
import ru.cyvezo.transport.api.models.card.CardOptions

suspend fun CipurseCardManager.getCipurseCardOptions(sector: Int): CardOptions? {
    val sectors = FeatureFlags.getCardSectors().map { it.sector }
    // indexOf gives -1 for a sector that is not in the list, so such a sector takes the non-first
    // path.
    val choiceSector = sectors.indexOf(sector)
    var authResponse: ByteArray? = null
    if (choiceSector == 0) {
        // Authentication data is the uid, challenge and auth block joined together; a null from
        // any of them throws inside the try and becomes APIException(-21).
        val mac = try {
            CryptoUtils2.hexToBytes(
                HexUtils.toHex(cipurseWorker.getUid()!!) + HexUtils.toHex(cipurseWorker.getChallenge()!!) + HexUtils.toHex(cipurseWorker.getAuthBlock()!!)
            )
        } catch (e: Exception) {
            Logger.log("Cipurse", "authenticationData error", false)
            throw APIException(-21)
        }
        Logger.log("Cipurse", "authenticationData complete", false)
        // authResponse stays null on the non-first path until the re-read authenticates, so the
        // final check rejects a sector that was never authenticated in this call.
        authResponse = cipurseWorker.transceive2(fetchCipurseKey(mac))
        Logger.log("Cipurse", "authentication ok", false)
    }
    Logger.logQuiet("SECTOR $sector IMAGE", "START FIRST READING")
    // Чтение заданного блока из заданного сектора
    val rawData: ByteArray = cipurseWorker.readBlock(choiceSector)!!
    Logger.logQuiet("SECTOR $sector MAC_IMAGE", HexUtils.toHex(rawData))
    val rawDataHash = try {
        // Three 16-byte slices (bytes 0–15, 26–41 and 52–67) make a 48-byte value; a block shorter
        // than 68 bytes throws here and falls back to the same constant the emptiness check
        // compares against, so it is logged as empty.
        CryptoUtils2.hexToBytes(
            HexUtils.toHex(rawData.sliceArray(0..15)) +
                    HexUtils.toHex(rawData.sliceArray(26..41)) +
                    HexUtils.toHex(rawData.sliceArray(52..67))
        )
    } catch (e: Exception) {
        CryptoUtils2.hexToBytes("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000")
    }
    Logger.logQuiet("SECTOR $sector CLEAR_IMAGE", HexUtils.toHex(rawDataHash))
    if (rawDataHash.contentEquals(CryptoUtils2.hexToBytes("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"))) {
        Logger.log("CipurseImage $sector", "EMPTY", false)
    } else if (choiceSector == 0) {
        keysBySector[sector] = rawData
        uidsBySector[sector] = rawDataHash
    } else {
        Logger.log("SECTOR $sector IMAGE", "START RE-READING", false)
        val auth = try {
            CryptoUtils2.hexToBytes(
                HexUtils.toHex(cipurseWorker.getUid()!!) + HexUtils.toHex(cipurseWorker.getChallenge()!!) + HexUtils.toHex(cipurseWorker.getAuthBlock()!!)
            )
        } catch (e: Exception) {
            Logger.log("Cipurse", "authenticationData error", false)
            throw APIException(-21)
        }
        try {
            // Entries are removed before authenticating, so if authentication or the re-read
            // fails, the sector has no stored block and the call returns null.
            keysBySector.remove(sector)
            uidsBySector.remove(sector)
            Logger.log("Cipurse", "authenticationData complete", false)
            authResponse = cipurseWorker.transceive2(fetchCipurseKey(auth))
            Logger.log("Cipurse", "authentication ok", false)
            val rawData2: ByteArray = cipurseWorker.readBlock(choiceSector)!!
            val rawDataHash2 = CryptoUtils2.hexToBytes(
                HexUtils.toHex(rawData2.sliceArray(0..15)) +
                        HexUtils.toHex(rawData2.sliceArray(26..41)) +
                        HexUtils.toHex(rawData2.sliceArray(52..67))
            )
            keysBySector[sector] = rawData2
            uidsBySector[sector] = rawDataHash2
        } catch (e: Exception) {
            Logger.logQuiet("SECTOR $sector EXCEPTION", "AUTH and RE-READ EXCEPTION")
        }
    }
    // Only a sector with a stored block and an authentication in this call can yield options.
    if (keysBySector[sector] == null || authResponse == null) {
        return null
    }
    // loadCardOptions receives the authentication response followed by the stored raw block.
    return loadCardOptions(
        CryptoUtils2.hexToBytes(HexUtils.toHex(authResponse!!) + HexUtils.toHex(keysBySector[sector]!!)),
        sector
    )
}
