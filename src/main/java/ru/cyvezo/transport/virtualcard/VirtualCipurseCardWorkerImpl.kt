/*
 * Stores virtual transit cards for the current region group in Settings. Each card keeps two
 * records: a full record encrypted with an Android Keystore AES key, and a plain JSON open-data
 * record (number, visual info, expiry, profile type) used for fast lookups. Every Settings key and
 * keystore alias for a card is built from the SHA-256 hex of its vid. Issuing runs issueCard (AUTH
 * key and issue IV), then initCard (PROCESSING and COMMUNICATE keys plus the MF), after which
 * updateCardData and getDataForStatus exchange data encrypted with COMMUNICATE. loadCard reads
 * through an in-memory cache held by App and saveCard refreshes that cache, while card lists are
 * pipe-joined strings. Many methods swallow exceptions and return null, an empty list or false.
 */
package ru.cyvezo.transport.virtualcard

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import android.security.keystore.StrongBoxUnavailableException
import app.util.AppHelpers
import blocks.firstBlock
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.prefs.DeviceInfo
import app.prefs.DateUtils
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.decodeBase64
import app.prefs.hexToBytes
import app.prefs.toBase64
import app.prefs.toHex
import app.prefs.toHexString
import app.prefs.xorBytes
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig.MARKER_BYTES
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.CardProfileColor
import ru.cyvezo.transport.api.models.card.CardStateDescription
import ru.cyvezo.transport.api.models.card.CardStatusIssueData
import ru.cyvezo.transport.api.models.card.CardStatusRequestData
import ru.cyvezo.transport.api.models.card.CardStatusUpdateData
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

class VirtualCipurseCardWorkerImpl: VirtualCipurseCardWorker {
    var decCount = 0

    /**
     * Must be assigned before any profile method runs; reading a lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cardProfileDao: CardProfileDao

    /**
     * Reads the pipe-separated global vid set of the current region group; when the entry is
     * absent the result is an empty list.
     */
    override fun getGlobalCardsList(): List<String> {
        var result = (Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-set", null)?.split("|") ?: listOf())
        // A leftover "new" entry is purged with removeCard, which also rewrites the stored set
        // through removeCardFromGlobalSet, and it is filtered out of the returned list as well.
        if (result.contains("new")) {
            removeCard("new")
            result = result.filter { it != "new" }
        }
        return result
    }

    override fun refreshUserCardList() {
    }

    /**
     * Returns the user-visible vid set after discarding every entry that begins with "activate_"
     * and the "new" placeholder, each through removeCard. Any exception in reading or splitting
     * gives an empty list.
     */
    override fun getUserCardsList(): List<String> {
        try {
            var result = (Settings.getString(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                "virtual-card-user-set",
                null
            )?.split("|") ?: listOf())
            // Each pass removes the first matching vid from storage and then from the local list,
            // so the loop ends once no "activate_" entry remains in result.
            while (result.any{it.startsWith("activate_")}) {
                try {
                    result.first { it.startsWith("activate_") }.let { cardVid ->
                        removeCard(cardVid)
                        result = result.filter { it != cardVid }
                    }
                } catch (_: Exception) {

                }
            }

            if (result.contains("new")) {
                removeCard("new")
                result = result.filter { it != "new" }
            }

            return result
        } catch (e: Exception) {
            return listOf()
        }
    }

    /**
     * The selection is the vid stored under "virtual-card-selected", which addCardToUserSet writes
     * whenever a vid newly joins the user set. An empty selection or any exception yields null.
     */
    override fun getSelectedCard(): VirtualCard? {
        try {
            Logging.log("HCE_EMULATOR", "GET SELECTED CARD")
            val selectedVid = Settings.getString(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                "virtual-card-selected",
                ""
            )
            Logging.log("HCE_EMULATOR", "GET SELECTED CARD VID = $selectedVid")
            if (!selectedVid.isNullOrEmpty()) return getCard(selectedVid)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Returns the extra value of the selected card's personal-card detail, or null when nothing is
     * selected or the lookup throws.
     */
    override fun getSelectedCardPersoExtra(): String? {
        try {
            val selectedVid = Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-selected", "")
            if (selectedVid.isNullOrEmpty()) return null

            var selectedCardPersoExtraDetail: PCardInfoDetail? = null
            // runBlocking blocks the calling thread until getPCardInfoDetail, which itself
            // switches to Dispatchers.IO, returns. The selected vid is passed as its argument.
            runBlocking {
                selectedCardPersoExtraDetail = getPCardInfoDetail(selectedVid)
            }
            return selectedCardPersoExtraDetail?.extra
        } catch (e: Exception) {
            return null
        }
    }

    override fun getCard(vid: String): VirtualCard? {
        return loadCard(vid)
    }

    /**
     * Keeps a JSON map from the SHA-256 hex of a vid to a card number, read back by
     * getRestoreCardInfo and getRestoreCardVidByNumber. A later save for the same vid overwrites
     * the earlier number.
     */
    override fun saveRestoreCardInfo(vid: String, number: String) {
        Logging.log("RESTORE NUMBER", "SAVE VID=$vid NUMBER=$number")
        try {
            val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()
            val restoreInfoMap: HashMap<String, String> =
                try {
                    // Any failure to read or parse the stored map starts over from an empty
                    // HashMap, so a corrupt entry is replaced by a map holding only this vid.
                    Gson().fromJson(Settings.getString(
                        SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                        "virtual-card-restore-set",
                        ""
                    ), object : TypeToken<HashMap<String, String>>() {}.type)
                } catch (_: Exception) {
                    HashMap()
                }
            restoreInfoMap[prefix] = number

            val res = Gson().toJson(restoreInfoMap).toString()
            Settings.putString(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                "virtual-card-restore-set", res
            )
        } catch (e: Exception) {
            Logging.log("RESTORE NUMBER", "SAVE ERROR")
        }
    }

    /**
     * Looks the number up by the hashed vid. Unlike the save path there is no empty-map fallback,
     * so an absent or unparsable map lands in the catch and returns null.
     */
    override fun getRestoreCardInfo(vid: String): String? {
        Logging.log("RESTORE NUMBER", "GET VID=$vid")
        return try {
            val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()
            val restoreInfoMap: HashMap<String, String> = Gson().fromJson(Settings.getString(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                "virtual-card-restore-set",
                ""
            ), object : TypeToken<HashMap<String, String>>() {}.type)
            restoreInfoMap[prefix]
        } catch (e: Exception) {
            Logging.log("RESTORE NUMBER", "GET ERROR")
            return null
        }
    }

    /**
     * Reverse lookup that returns the first key whose value equals number. Keys are SHA-256 hex
     * strings of vids, so the caller gets the hash back, not the vid itself.
     */
    override fun getRestoreCardVidByNumber(number: String): String? {
        return try {
            val restoreInfoMap: HashMap<String, String> = Gson().fromJson(
                Settings.getString(SettingsKeys.getRegionalVCardGroupName(
                    SessionStore.regionGroup,
                    SessionStore.region), "virtual-card-restore-set",""), object : TypeToken<HashMap<String, String>>() {}.type)
            // HashMap iteration order is unspecified, so when two vids share one number, which
            // hash comes back is not fixed.
            return restoreInfoMap.filter { it.value == number }.keys.firstOrNull()
        } catch (e: Exception) {
            Logging.log("RESTORE NUMBER", "GET ERROR")
            return null
        }
    }

    /**
     * Rewrites the restore map without the hashed vid. When the stored map cannot be read, an
     * empty JSON map is written back in its place.
     */
    override fun removeRestoreCardInfo(vid: String) {
        Logging.log("RESTORE NUMBER", "REMOVE VID=$vid")
        try {
            val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()
            val restoreInfoMap: HashMap<String, String> =
                try {
                    Gson().fromJson(Settings.getString(
                        SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                        "virtual-card-restore-set",
                        ""
                    ), object : TypeToken<HashMap<String, String>>() {}.type)
                } catch (_: Exception) {
                    HashMap()
                }
            restoreInfoMap.remove(prefix)

            Settings.putString(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),
                "virtual-card-restore-set", Gson().toJson(restoreInfoMap).toString()
            )
        } catch (e: Exception) {
            Logging.log("RESTORE NUMBER", "REMOVE ERROR")
        }
    }

    /**
     * Builds the encrypted body of a card status request. It holds the SHA-256 hex of the MF, the
     * image records joined and Base64-encoded, the IDF and VRF files in Base64, a fresh nonce and
     * the card token. That JSON is encrypted with the card's COMMUNICATE key and stored
     * communicate IV. Returns null when no encrypted card entry exists.
     */
    override fun getDataForStatus(vid: String): String? {
        return if (cardDataPresent(vid)) {
            // cardDataPresent only checks that the entry exists. If decryption then fails,
            // loadCard returns null, the !! throws NullPointerException, and with no catch here
            // the exception reaches the caller.
            val card = loadCard(vid)!!

            Logging.log("MF DATA", card.file3F00.data.toHex())
            Logging.log("IMAGE DATA", card.file5F01?.records?.joinToString(" | ") { it.toHex() }.toString())
            Logging.log("IDF DATA", card.file5F02?.data?.toHex().toString())
            Logging.log("VRF DATA", card.file5F03?.data?.toHex().toString())

            // The MF goes out only as a lowercase SHA-256 hex digest, while the other files are
            // sent in full.
            val mfData = DeviceInfo.sha256(card.file3F00.data).toHex().lowercase()
            // Records are hex-joined and parsed back, which concatenates them into one byte array;
            // three 16-byte records become 48 bytes before Base64.
            val imageData = card.file5F01?.records?.joinToString("") { it.toHex() }?.hexToBytes()?.toBase64()
            val idfData = card.file5F02?.data?.toBase64()
            val vrfData = card.file5F03?.data?.toBase64()
            // A new nonce is drawn for every request, so two calls for the same card never produce
            // the same plaintext.
            val nonce = getNonce().lowercase()

            val cardData = CardStatusRequestData(
                mfData,
                nonce,
                imageData,
                idfData,
                vrfData,
                card.token
            )

            val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()

            val gson = Gson()

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val currentCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            // This is the IV keyContainerProcessing stored during initCard. updateCardData and
            // updateCardPData use the same IV with the same key, so the request and the response
            // share it.
            val encryptionIv = (Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-communicate-iv-$prefix", "") ?: "").decodeBase64()

            // KeyStore.getKey returns null for an alias that does not exist, so before initCard
            // has run for this vid the cast throws.
            val entry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey

            currentCipher.init(
                Cipher.ENCRYPT_MODE,
                entry,
                IvParameterSpec(encryptionIv)
            )

            // The request object is serialised by Gson, encrypted, and returned Base64-encoded for
            // transport.
            val ecd = currentCipher.doFinal(gson.toJson(cardData).toString().toByteArray()).toBase64()

            ecd
        } else { null }
    }

    /**
     * Decrypts a server status response with the COMMUNICATE key and merges it into the stored
     * card. Files and token absent or empty in the response keep their stored values, while
     * expdate and type always come from the response. Returns false only when an exception is
     * thrown, and still returns true when neither a card nor open data exists.
     */
    @Synchronized
    override fun updateCardData(vid: String, data: String): Boolean {
        try {
            val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val gson = Gson()

            val currentCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            val encryptionIv = (Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-communicate-iv-$prefix", "") ?: "").decodeBase64()

            val entry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey

            currentCipher.init(
                Cipher.DECRYPT_MODE,
                entry,
                IvParameterSpec(encryptionIv)
            )

            val encData = data.decodeBase64()
            val cardDataRaw = currentCipher.doFinal(encData)

            // A body that decrypts but does not match CardStatusUpdateData fails in Gson and
            // returns false through the catch.
            val cardData = gson.fromJson(cardDataRaw.decodeToString(), CardStatusUpdateData::class.java)

            val imageData = mutableListOf<ByteArray>()

            // The image arrives as one Base64 blob and is cut into 16-byte records with any
            // trailing partial block dropped: 50 bytes give three records of 48 bytes, and the
            // last 2 bytes are ignored.
            val imageDataRaw = cardData?.image?.decodeBase64()
            imageDataRaw?.let {
                while (imageData.size < (imageDataRaw.size / 16)) {
                    imageData.add(imageDataRaw.copyOfRange(imageData.size * 16, (imageData.size + 1) * 16))
                }
            }

            val updatedCard = loadCard(vid)
            val updatedCardOpenData = getCardOpenData(vid)

            // Cards without stored visual info get a random background index from 1 to 8 inclusive
            // and an empty first field.
            val visualInfo = if (updatedCardOpenData?.visualInfo == null) {
                try {
                    val visualBackground = (1..8).random()
                    VirtualCardVisualInfo("", visualBackground)
                } catch (e: Exception) { null }
            } else updatedCardOpenData?.visualInfo

            if (updatedCard != null) {
                // The MF version follows imageData.size / 3 through changeMfVersion: 3 to 5
                // records give 1 (05), 6 or more give 06, and 1 or 2 records give 0 (the first
                // MARKER_BYTES value). saveCard then rewrites open data from this VirtualCard with
                // the old number and visual info.
                saveCard(
                    VirtualCard(
                        vid = updatedCard.vid,
                        number = updatedCardOpenData?.number,
                        visualInfo = visualInfo,
                        expDate = cardData.expdate,
                        file3F00 = if(imageData.isEmpty()) updatedCard.file3F00 else changeMfVersion(updatedCard.file3F00, imageData.size/3),
                        file5F01 = if(imageData.isEmpty()) updatedCard.file5F01 else LinearRecordFile(imageData),
                        file5F02 = if(cardData.idf.isNullOrEmpty()) updatedCard.file5F02 else BinaryFile(cardData.idf!!.decodeBase64()),
                        file5F03 = if(cardData.vrf.isNullOrEmpty()) updatedCard.file5F03 else ValueRecordFile(cardData.vrf!!.decodeBase64()),
                        token = if(cardData.token.isNullOrEmpty()) updatedCard.token else cardData.token,
                        type = cardData.type
                    )
                )
                return true
            }
            // Reached when loadCard returned null. Only open data is refreshed, with the
            // response's expiry and type, so the card can still show the new state without
            // decrypted files.
            if (updatedCardOpenData != null) {
                saveCardOpenData(
                    vid = vid,
                    data = VirtualCardOpenData(
                        number = updatedCardOpenData.number,
                        visualInfo = updatedCardOpenData.visualInfo,
                        expDate = cardData.expdate,
                        type = cardData.type
                    )
                )
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * With excludePresentCards false, ids come from profiles stored for the current app language
     * and region. With true, they come from the single-argument region query, deduplicated. Ids of
     * profiles the user's own cards use are then appended when missing.
     */
    override suspend fun getCardProfilesIds(excludePresentCards: Boolean): List<Int> {
        val cardsProfiles = if (!excludePresentCards) cardProfileDao.getProfiles(AppHelpers.appLanguage(), SessionStore.region).map { it.id } else {
            cardProfileDao.getProfiles(SessionStore.region).map { it.id }.distinct()
        }
        // Present ids are read from open data, which may decrypt cards whose open data is not
        // stored yet.
        val presentsProfilesList = getPresentCardProfilesIds()
        val result = cardsProfiles.toMutableList()
        presentsProfilesList.forEach {

            if (!cardsProfiles.contains(it)) {
                result.add(it)
            }
        }

        return result
    }

    /**
     * Profile types of the user's cards taken from open data. A card whose open data cannot be
     * read or rebuilt is skipped, and the list is deduplicated.
     */
    override suspend fun getPresentCardProfilesIds(): List<Int> = getUserCardsList().mapNotNull {
        try { getCardOpenData(it)?.type } catch (e: Exception) { null }
    }.distinct()

    /**
     * Merges the DAO profiles for getCardProfilesIds(false) with the profiles of cards the user
     * holds.
     */
    override suspend fun getCardProfiles(): List<CardProfile> {
        val presentsProfilesList = getPresentCardProfiles()
        val cardsProfiles = getCardProfiles(getCardProfilesIds(false))

        val result = cardsProfiles.toMutableList()
        presentsProfilesList.forEach {

            // A present profile is added only when no profile with its id is already listed, so
            // every id appears at most once from the two sources.
            if (!cardsProfiles.any { p -> p.id == it.id }) {
                result.add(it)
            }
        }

        return result
    }

    override suspend fun getPresentCardProfiles(): List<CardProfile> {
        val ids = getUserCardsList().mapNotNull {
            try { getCardOpenData(it)?.type } catch (e: Exception) { null }
        }
        return getCardProfiles(ids.distinct())
    }

    /**
     * For one id the private getCardProfiles adds no placeholder, so an id with no row leaves the
     * list empty. first() then throws NoSuchElementException, which is logged and turned into
     * null.
     */
    override suspend fun getCardProfile(profileId: Int): CardProfile? {
        return try {
            getCardProfiles(listOf(profileId)).first()
        } catch (e: Exception) {
            Logging.log("CWIDGET", "getCardProfile error: ${e.message}")
            null
        }
    }

    /**
     * Maps DAO rows for the current language and region to CardProfile objects and resolves each
     * row's color id into a CardProfileColor.
     */
    private suspend fun getCardProfiles(ids: List<Int>): List<CardProfile> {
        val cardsProfiles = cardProfileDao.getProfiles(ids, AppHelpers.appLanguage(), SessionStore.region).map { p ->
            CardProfile(
                id = p.id,
                name = p.name,
                period = p.period,
                issuePrice = p.issuePrice,
                extendPrice = p.extendPrice,
                color = try {
                    if (p.color != -1) {
                        // p.color is an Int, so this calls the id-based getCardColor overload, not
                        // the vid-based one. A color id of -1 means no color. An id with no stored
                        // CardColor keeps the id with an empty updated value, and
                        // getCardColorsUpdateRequireIds will then list it because no stored color
                        // exists.
                        getCardColor(p.color).let { r ->
                            if (r != null) {
                                CardProfileColor(
                                    id = r.id,
                                    updated = r.updated
                                )
                            } else {
                                CardProfileColor(
                                    id = p.color,
                                    updated = ""
                                )
                            }
                        }
                    } else null
                } catch (e: Exception) { null }
            )
        }

        val result = cardsProfiles.toMutableList()

        // Placeholders run only when the DAO returned more rows than ids were requested. Each
        // requested id without a row then gets a CardProfile with period 0.
        if ( ids.size  < result.size) {
            val missingIds = ids.filter { id ->
                !cardsProfiles.any { it.id == id }
            }
            missingIds.forEach {
                result.add(CardProfile(id = it, period = 0))
            }
        }
        return result
    }

    /**
     * Replaces the stored rows for the given profiles in the current language and region. Null or
     * empty incoming names and null prices fall back to the stored row, and prices still missing
     * become -1. All old rows for those ids are deleted, the merged profiles are inserted once per
     * id, and the profile-to-color chain list is updated.
     */
    override suspend fun updateCardProfilesInfo(profiles: List<CardProfile>) {
        Logging.log("CARDPROFILES", "updateCardProfilesInfo")
        Logging.log("CARDPROFILES", "profile for update $profiles")

        val presentProfiles = cardProfileDao.getProfiles(profiles.map { it.id }, AppHelpers.appLanguage(), SessionStore.region)
        Logging.log("CARDPROFILES", "present profile for update $presentProfiles")

        // Period and color always come from the incoming profile. A null incoming color is stored
        // as -1 below, even if the old row had one.
        val toUpdate = profiles.map { forUdpdate ->
            val relatedPresent = presentProfiles.firstOrNull { it.id == forUdpdate.id }

            CardProfile(
                id = forUdpdate.id,
                name = if (forUdpdate.name.isNullOrEmpty()) relatedPresent?.name ?: "" else forUdpdate.name,
                period = forUdpdate.period,
                issuePrice = forUdpdate.issuePrice ?: relatedPresent?.issuePrice ?: -1,
                extendPrice = forUdpdate.extendPrice ?: relatedPresent?.extendPrice ?: -1,
                color = forUdpdate.color
            )
        }

        Logging.log("CARDPROFILES", "new profile for update $toUpdate")

        // removeProfile repeats until getProfile finds nothing, so every duplicate row for an id
        // is gone before the insert. Only ids already present are removed; new ids are simply
        // inserted.
        presentProfiles.map { it.id }.forEach {
            while (cardProfileDao.getProfile(it, AppHelpers.appLanguage(), SessionStore.region).isNotEmpty()) {
                cardProfileDao.removeProfile(it, AppHelpers.appLanguage(), SessionStore.region)
            }
        }

        // Building this log message runs the full getCardProfiles query, including reads of user
        // cards and colors.
        Logging.loge("CARDPROFILES", "present profile for update after remove ${getCardProfiles()}")

        // distinctBy keeps the first entry for a repeated id, so two updates for id 5 in one call
        // insert only the first.
        cardProfileDao.insertProfiles(
            toUpdate
                .distinctBy { it.id }
                .map { p ->
                    CardProfileItemDB(
                        id = p.id,
                        name = p.name ?: "",
                        period = p.period,
                        issuePrice = p.issuePrice ?: -1,
                        extendPrice = p.extendPrice ?: -1,
                        color = p.color?.id ?: -1,
                        language = AppHelpers.appLanguage(),
                        region = SessionStore.region
                    )
                }
        )

        // Only profiles with a color update the chain list. Stored chains for other profiles
        // survive the merge in updateProfileColorsIdsList.
        updateProfileColorsIdsList(
            profiles.filter { it.color != null }.map { CardProfileColorChain(it.id, it.color!!.id) }
        )

        Logging.loge("CARDPROFILES", "present profile for update after insert ${getCardProfiles()}")

    }

    /**
     * Replaces the image records of a stored card while keeping its other files, expiry, type and
     * token. Returns false if the card cannot be loaded or any step throws.
     */
    override fun updateCardImage(vid: String, image: ByteArray): Boolean {
        try {
            val updatedCard = loadCard(vid)
            val updatedCardOpenData = getCardOpenData(vid)

            val imageData = mutableListOf<ByteArray>()

            // Same 16-byte chunking as updateCardData: a 48-byte image yields three records, and a
            // 10-byte image yields none, which keeps the old image.
            while (imageData.size < (image.size / 16)) {
                imageData.add(image.copyOfRange(imageData.size * 16, (imageData.size + 1) * 16))
            }

            if (updatedCard != null) {

                // The MF version is rewritten only when the record count changes and the new image
                // is not empty. Replacing 3 records with 6 calls changeMfVersion with 2 (06),
                // while an equal count keeps the MF as is.
                saveCard(
                    VirtualCard(
                        vid = updatedCard.vid,
                        number = updatedCardOpenData?.number,
                        visualInfo = updatedCardOpenData?.visualInfo,
                        expDate = updatedCard.expDate,
                        file3F00 = if(updatedCard.file5F01?.records?.size != imageData.size && imageData.isNotEmpty()) changeMfVersion(updatedCard.file3F00, imageData.size/3) else updatedCard.file3F00,
                        file5F01 = if(imageData.isEmpty()) updatedCard.file5F01 else LinearRecordFile(imageData),
                        file5F02 = updatedCard.file5F02,
                        file5F03 = updatedCard.file5F03,
                        token = updatedCard.token,
                        type = updatedCard.type
                    )
                )
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Changes only the number in open data. When open data is missing and the card cannot be
     * decrypted to rebuild it, nothing is saved.
     */
    override fun updateCardNumber(vid: String, number: String) {
        val updatedCardOpenData = getCardOpenData(vid)
        if (updatedCardOpenData != null) {
            saveCardOpenData(
                vid,
                VirtualCardOpenData(
                    number = number,
                    visualInfo = updatedCardOpenData.visualInfo,
                    expDate = updatedCardOpenData.expDate,
                    type = updatedCardOpenData.type
                )
            )
        }
    }

    /**
     * Classifies an expiry string in DateUtils.DatePatterns.SERVER_FULL format. Null, empty and
     * the listed sentinel strings mean NO_LIMIT. A time at or before now is EXPIRED, more than
     * seven days ahead is AVAILABLE, and anything between is LIMITED. Any unexpected exception
     * also yields NO_LIMIT.
     */
    override fun cardExpDateValid(expDate: String?): VirtualCardExpDateStatus {
        return try {
            if (expDate.isNullOrEmpty()) {
                VirtualCardExpDateStatus.NO_LIMIT
            } else {
                if (expDate == "00000000000000" || expDate == "0" || expDate == "19700101000000") {
                    VirtualCardExpDateStatus.NO_LIMIT
                } else {
                    val formatter = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
                    // An unparsable date becomes -1, which is always earlier than the current
                    // time, so it is reported EXPIRED rather than NO_LIMIT.
                    val expDateMillis = try {
                        formatter.parse(expDate).time
                    } catch (e: ParseException) {
                        -1L
                    }
                    val currentTime = System.currentTimeMillis()
                    if (currentTime >= expDateMillis) VirtualCardExpDateStatus.EXPIRED else {
                        // Seven days are 604800000 ms. An expiry exactly that far ahead is not
                        // greater, so it is LIMITED, and one millisecond more makes it AVAILABLE.
                        if ((expDateMillis - currentTime) > TimeUnit.DAYS.toMillis(7)) {
                            VirtualCardExpDateStatus.AVAILABLE
                        } else VirtualCardExpDateStatus.LIMITED
                    }
                }
            }
        } catch (e: Exception) {
            VirtualCardExpDateStatus.NO_LIMIT
        }
    }

    /**
     * Deletes every per-card Settings entry keyed by the hashed vid and drops the vid from the
     * global set, which cascades to personal data, the updated list, the restore map and the user
     * set. It then removes the shortcut, deletes the four keystore aliases and refreshes widgets.
     */
    override fun removeCard(vid: String) {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()
        try {
            // The decryption error counter goes first, so a vid issued again later starts from
            // zero.
            clearDecError(vid)
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-data-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-opendata-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-fingerprint-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-issue-iv-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-communicate-iv-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-status-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-status-time-$label")
            removeCardFromGlobalSet(vid)
        } catch (e: Exception) {

        }
        // These steps run outside the try, so they happen even when a Settings removal above
        // throws.
        VirtualCardShortcutHelper.removeFromShortcuts(vid)
        deleteVirtualCardKey("$label-CARD")
        deleteVirtualCardKey("$label-AUTH")
        deleteVirtualCardKey("$label-PROCESSING")
        deleteVirtualCardKey("$label-COMMUNICATE")
        App.sendWidgetUpdates()
    }

    /**
     * First step of issuing. It wipes earlier keys and data for the vid, then derives and stores
     * the AUTH key and issue IV from authData, which must be a hex string. It adds the vid to the
     * global and user sets, which also selects it, and writes initial open data. initCard must
     * follow before the card can be decrypted.
     */
    override fun issueCard(vid: String, authData: String, profile: Int?) {
        val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()
        clearDecError(vid)
        // Runs before the vid joins any set, so an exception from the key import leaves the sets
        // unchanged and reaches the caller.
        issueAuthProcessing(authData.hexToBytes(), prefix)
        addCardToGlobalSet(vid)
        try {
            // The initial open data has a random background from 1 to 8 and the profile as type,
            // with 0 when profile is null.
            val visualBackground = (1..8).random()
            val currentVisualInfo = VirtualCardVisualInfo("", visualBackground)
            saveCardOpenData(vid, VirtualCardOpenData(visualInfo = currentVisualInfo, type = profile ?: 0))
        } catch (_: Exception) {}
    }

    /**
     * Second step of issuing. It decrypts data with the AUTH key and issue IV, stores the
     * PROCESSING and COMMUNICATE keys derived from the payload key, and saves a card holding only
     * an MF. Returns false on any exception.
     */
    @Synchronized
    override fun initCard(vid: String, data: String): Boolean {
        try {
            Logging.log("DATA_VCARD", data)
            val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val gson = Gson()

            val currentCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            // Reads the IV issueAuthProcessing stored for this prefix, so issueCard must have run
            // for the same vid first.
            val encryptionIv = (Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-issue-iv-$prefix", "") ?: "").decodeBase64()
            Logging.log("VCARD_ISSUE_AUTH DATA IV", encryptionIv.toHex())

            val entry = keyStore.getKey("$prefix-AUTH", null) as SecretKey

            currentCipher.init(
                Cipher.DECRYPT_MODE,
                entry,
                IvParameterSpec(encryptionIv)
            )

            Logging.log("VCARD_ISSUE_AUTH", "START DECRYPT")
            val res = currentCipher.doFinal(data.decodeBase64())
            Logging.log("VCARD_ISSUE_AUTH", "FINAL DECRYPT")
            val issueCardData = gson.fromJson(res.decodeToString(), CardStatusIssueData::class.java)
            // The COMMUNICATE key and IV stored here are what getDataForStatus, updateCardData and
            // updateCardPData use afterwards.
            keyContainerProcessing(issueCardData.key.decodeBase64(), prefix)
            // A freshly issued card gets version 0, so its version byte is the first MARKER_BYTES
            // value until an image update changes it.
            val createdMF = createMF(issueCardData.uid, 0)
            // needUpdateOpenData is false, so the number and visual info written by issueCard
            // stay. Expiry and type are rewritten only if they differ from this card's values.
            saveCard(VirtualCard(vid = vid, file3F00 = BinaryFile(createdMF)), needUpdateOpenData = false)
            // The restore mapping for this vid is dropped once the vid holds its own card data.
            removeRestoreCardInfo(vid)
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Stores a description per card number and sector state as JSON of the sector name and text.
     */
    override fun saveCardStateDescription(number: String, state: Int, description: String) {
        try {
            val gson = Gson()
            // The key is the Base64 SHA-256 of number and state joined as text; number "123" with
            // state 4 hashes "1234".
            val label = DeviceInfo.sha256((number + state).toByteArray()).toBase64()
            // first() throws when no sector matches state, and the catch below then skips saving.
            val stateName = FeatureFlags.getCardSectors().first { it.sector == state }.name
            Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-state-$label",
                gson.toJson(CardStateDescription(stateName, description))
            )
        } catch (e: Exception) {

        }
    }

    /**
     * Reads under the same hashed key as saveCardStateDescription. An absent or unparsable entry
     * yields null.
     */
    override fun getCardStateDescription(number: String, state: Int): CardStateDescription? {
        return try {
            val gson = Gson()
            val label = DeviceInfo.sha256((number + state).toByteArray()).toBase64()
            gson.fromJson(Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-state-$label", ""), CardStateDescription::class.java)
        } catch (e: Exception) {
            null
        }

    }

    /**
     * Returns -1 when no status has been recorded; updateCardPDataAvailable compares this value
     * with 200.
     */
    override fun getCardLastStatus(vid: String): Int {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()

        return Settings.getInt(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-status-$label", -1)
    }

    /**
     * Returns 0 when no status time has been recorded.
     */
    override fun getCardLastStatusTime(vid: String): Long {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()

        return Settings.getLong(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-status-time-$label", 0L)
    }

    override fun updateCardLastStatus(vid: String, statusCode: Int) {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()

        Settings.putInt(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-status-$label", statusCode)
    }

    /**
     * Recording a status time also takes the vid off the "virtual-card-updated" list that loadCard
     * adds it to when decryption fails.
     */
    override fun updateCardLastStatusTime(vid: String) {
        try {
            removeFromUpdatedCardList(vid)

            val label = DeviceInfo.sha256(vid.toByteArray()).toHex()

            Settings.putLong(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-status-time-$label", System.currentTimeMillis())
        } catch (e: Exception) {

        }
    }

    /**
     * Goes through addCardToUserSet, so a vid that was not yet in the user set also becomes the
     * selected card.
     */
    @Synchronized
    override fun moveCardToUserSet(vid: String) {
        addCardToUserSet(vid)
    }

    /**
     * Checks only that the encrypted entry exists, not that it still decrypts.
     */
    override fun cardDataPresent(vid: String): Boolean {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()

        val result = Settings.contains(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-data-$label")
        Logging.log("HCE_CARD_WORKER", "cardDataPresent $result")
        return result
    }

    /**
     * A card counts as complete when it has an expiry, at least three image records, and non-empty
     * IDF and VRF data. A missing file trips a !! and the catch turns that into false, as it does
     * a failed decryption.
     */
    override fun cardFullDataPresent(vid: String): Boolean = try {
        if (!cardDataPresent(vid)) false else {
            val card = loadCard(vid)!!
            card.expDate.isNullOrEmpty().not() && card.file5F01!!.records.size >= 3 && card.file5F02!!.data.isNotEmpty() && card.file5F03!!.data.isNotEmpty()
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Same test as the vid overload but on a card already in hand, so no decryption takes place.
     */
    override fun cardFullDataPresent(card: VirtualCard): Boolean = try {
        card.expDate.isNullOrEmpty().not() && card.file5F01!!.records.size >= 3 && card.file5F02!!.data.isNotEmpty() && card.file5F03!!.data.isNotEmpty()
    } catch (e: Exception) {
        false
    }

    override fun getCardExpdate(vid: String): String {
        return getCardOpenData(vid)?.expDate ?: ""
    }

    /**
     * Counts decryption errors only for vids in the user set, at most once per 30 minutes. Vids
     * outside the set and any exception return 0.
     */
    @Synchronized
    override fun incrementDecError(vid: String): Int {
        try {
            if (getUserCardsList().contains(vid)) {
                val label = DeviceInfo.sha256(vid.toByteArray()).toHex()

                val errorCount = Settings.getInt(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-dec-errors-$label", 0)
                val lastErrTime = Settings.getLong(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-dec-errors-time-$label")
                // While App reports the card as pending, the stored count is returned unchanged.
                // Counting a new error below marks the card pending.
                if (App.isCardPending(vid)) {
                    return errorCount
                } else {
                    val currentTime = System.currentTimeMillis()
                    // Errors at minute 0 and minute 20 count once. A third error at minute 31 is
                    // 31 minutes after the last counted one, so it raises the count to 2.
                    return if (currentTime - lastErrTime >= TimeUnit.MINUTES.toMillis(30)) {
                        val nextErrorCount = errorCount + 1
                        Settings.putInt(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-dec-errors-$label", nextErrorCount)
                        Settings.putLong(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-dec-errors-time-$label", currentTime)
                        App.addPendingCardId(vid)
                        nextErrorCount
                    } else {
                        errorCount
                    }
                }
            } else {
                return 0
            }
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Removes both the error count and its timestamp, so the next error is counted at once.
     */
    @Synchronized
    private fun clearDecError(vid: String) {
        try {
            val label = DeviceInfo.sha256(vid.toByteArray()).toHex()
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-dec-errors-$label")
            Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-dec-errors-time-$label")
        } catch (e: Exception) {

        }
    }

    /**
     * Returns the card from App's in-memory cache when present. Otherwise it decrypts the stored
     * entry with the "-CARD" keystore key, caches the result and clears the error counter. A
     * failed decryption puts the vid on the updated list and returns null. A missing entry returns
     * null without marking the vid.
     */
    @Synchronized
    private fun loadCard(vid: String): VirtualCard? {
        return try {
            // A cached card is returned without checking Settings, so only saveCard and App's own
            // removal make a new stored entry visible.
            val existingCard = App.getVirtualCard(vid)
            if (existingCard == null) {
                val label = DeviceInfo.sha256(vid.toByteArray()).toHex()
                val labelKey = "$label-CARD"
                Logging.log("HCE_EMULATOR", "LOAD CARD LABEL = $labelKey")
                val encryptedCard = Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-data-$label", "")
                var result: VirtualCard? = null
                if (encryptedCard.isNullOrEmpty()) {
                    Logging.log("HCE_EMULATOR", "LOAD CARD ENCCARD NOT FOUND")
                } else {
                    try {
                        // Resetting the shared counter gives each load the full set of decCard
                        // retries.
                        decCount = 0
                        result = decCard(encryptedCard, labelKey)
                        clearDecError(vid)
                        App.putVirtualCard(
                            vid, result
                        )
                    } catch (e: Exception) {
                        // The vid goes on the "virtual-card-updated" list, which
                        // getUpdatedCardList exposes until updateCardLastStatusTime or removal
                        // clears it.
                        putToUpdatedCardList(vid)
                        return null
                    }
                }
                result
            } else  existingCard
        } catch (e: Exception) {
            null
        }
    }

    // Retries up to 10 times; from the 8th retry on the data is processed as a stream
    @Synchronized
    private fun decCard(encryptedCard: String, labelKey: String, isFinal: Boolean = false): VirtualCard {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val gson = Gson()

            val currentCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            // getEntry returns null for a missing alias, so the cast throws and that case also
            // goes through the retry path below.
            val entry = keyStore.getEntry(labelKey, null) as KeyStore.SecretKeyEntry

            currentCipher.init(
                Cipher.DECRYPT_MODE,
                entry.secretKey,
                IvParameterSpec("00000000000000000000000000000000".hexToBytes())
            )

            val encData = encryptedCard.decodeBase64()

            // getOutputSize is the cipher's expected plaintext size for this input, and it serves
            // as a plausibility check on the result.
            val initialSize = currentCipher.getOutputSize(encData.size)

            val res = if (isFinal) {
                streamEncDec(encData, currentCipher)
            } else {
                currentCipher.doFinal(encData)
            }

            // A result more than 128 bytes from the expected size counts as a failure and is
            // retried. With an expected 1024, a 900-byte result differs by 124 and passes, while
            // an 880-byte result differs by 144 and is retried.
            if (abs(res.size - initialSize) > 128) throw Exception()

            return gson.fromJson(res.decodeToString(), VirtualCard::class.java)
        } catch (e: Exception) {
            // Once the counter reaches 10 the last exception is rethrown. loadCard catches it and
            // records the vid as updated.
            val count = this.decCount
            if (count >= 10) throw e
            this.decCount = count + 1
            return decCard(encryptedCard, labelKey, decCount >= 8)
        }
    }

    /**
     * Encrypts and stores the full card under a newly generated "-CARD" key. Before that it drops
     * the cached copy and stores a fingerprint of the image. The stored and cached copies have
     * number and visual info set to null, because those live only in open data. Open data is
     * rewritten from the card when needUpdateOpenData is true and merged when it is false.
     */
    @Synchronized
    private fun saveCard(card: VirtualCard, needUpdateOpenData: Boolean = true) {
        // Because the cache is cleared first, if a later step throws, the next loadCard reads from
        // Settings instead of returning the old cached card.
        App.removeVirtualCard(card.vid)

        try {
            // The fingerprint is the SHA-256 hex of all image records concatenated. Without an
            // image file an empty fingerprint is stored, and failures here do not stop the save.
            if (card.file5F01 != null) {
                val fingerprint = DeviceInfo.sha256(card.file5F01!!.records.joinToString(
                    ""
                ) { it.toHex() }.hexToBytes()).toHex()
                saveCardFingerprint(card.vid, fingerprint)
            } else {
                saveCardFingerprint(card.vid, "")
            }
        } catch (e: Exception) { }

        Logging.log("SAVE_CARD_NUMBER", "VID = ${card.vid}")
        Logging.log("HCE_EMULATOR", "SAVE CARD")
        Logging.log("HCE_EMULATOR", "SAVE CARD CREATE PREFIX")
        val prefix = DeviceInfo.sha256(card.vid.toByteArray()).toHex()
        val labelKey = "$prefix-CARD"

        Logging.log("HCE_EMULATOR", "SAVE CARD INIT KEYSTORE")
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Randomized encryption is turned off because the cipher below is initialised with a
        // caller-supplied IV, which Android Keystore rejects for encryption otherwise. The 128-bit
        // key works with AES/CBC/PKCS7Padding only.
        val spec = KeyGenParameterSpec.Builder(
            labelKey,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(
                KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
            .setRandomizedEncryptionRequired(false)
            .setKeySize(128)
            .build()

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        )

        Logging.log("HCE_EMULATOR", "SAVE CARD KEY GENERATOR INIT")
        keyGenerator.init(spec)
        Logging.log("HCE_EMULATOR", "SAVE CARD KEY GENERATE")
        // Generating under an existing alias replaces the earlier key, so every save encrypts with
        // a new key. The stored ciphertext must be rewritten later in this same call to stay
        // readable.
        keyGenerator.generateKey()

        val gson = Gson()

        Logging.log("HCE_EMULATOR", "SAVE CARD CIPHER INIT")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val entry = keyStore.getEntry(labelKey, null) as KeyStore.SecretKeyEntry
        cipher.init(
            Cipher.ENCRYPT_MODE,
            entry.secretKey,
            IvParameterSpec("00000000000000000000000000000000".hexToBytes())
        )
        Logging.log("HCE_EMULATOR", "SAVE CARD CIPHER FINAL")
        // The encrypted and cached copy carries null number and visual info, so callers read those
        // from open data.
        val newCard = VirtualCard(
            vid = card.vid,
            number = null,
            visualInfo = null,
            expDate = card.expDate,
            file3F00 = card.file3F00,
            file5F01 = card.file5F01,
            file5F02 = card.file5F02,
            file5F03 = card.file5F03,
            token = card.token,
            type = card.type
        )

        // With needUpdateOpenData true, open data is replaced wholesale from the card, including a
        // null number or visual info when the card carries none.
        if (needUpdateOpenData) {
            saveCardOpenData(
                vid = card.vid,
                data = VirtualCardOpenData(
                    number = card.number,
                    visualInfo = card.visualInfo,
                    expDate = card.expDate,
                    type = card.type
                )
            )
        } else {
            // On the merge path the existing number and visual info are kept. Expiry and type are
            // written only when either differs, which saves a Settings write on unchanged cards.
            val currentOpenData = getCardOpenData(card.vid)
            if (currentOpenData?.expDate != card.expDate || currentOpenData?.type != card.type) {
                saveCardOpenData(
                    vid = card.vid,
                    data = VirtualCardOpenData(
                        number = currentOpenData?.number,
                        visualInfo = currentOpenData?.visualInfo,
                        expDate = card.expDate,
                        type = card.type
                    )
                )
            }
        }

        val cardJson = gson.toJson(newCard)

        // Expected ciphertext size for the JSON, used with the same 128-byte tolerance that
        // decCard applies.
        val initialSize = cipher.getOutputSize(cardJson.toByteArray().size)

        // Falls back to streaming through CipherInputStream when doFinal throws or its output
        // differs from the expected size by more than 128 bytes.
        val res: ByteArray = try {
            val encrypted = cipher.doFinal(cardJson.toByteArray())
            if (abs(encrypted.size - initialSize) > 128) {
                val retryEntry = keyStore.getEntry(labelKey, null) as KeyStore.SecretKeyEntry
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    retryEntry.secretKey,
                    IvParameterSpec("00000000000000000000000000000000".hexToBytes())
                )
                streamEncDec(cardJson.toByteArray(), cipher)
            } else {
                encrypted
            }
        } catch (e: Exception) {
            // The cipher is re-initialised with the same key and IV before streaming, because a
            // doFinal that threw may have left it unusable.
            val retryEntry = keyStore.getEntry(labelKey, null) as KeyStore.SecretKeyEntry
            cipher.init(
                Cipher.ENCRYPT_MODE,
                retryEntry.secretKey,
                IvParameterSpec("00000000000000000000000000000000".hexToBytes())
            )
            streamEncDec(cardJson.toByteArray(), cipher)
        }

        Logging.log("HCE_EMULATOR", "SAVE CARD SAVE PREF")
        val encryptedCard = res.toBase64()
        // The Base64 ciphertext replaces the previous entry; together with the new key above, this
        // completes the rotation.
        Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-data-$prefix", encryptedCard)
        // The cache receives newCard with null number and visual info, matching what a later
        // decryption would produce.
        App.putVirtualCard(card.vid, newCard)
    }

    /**
     * Removes vid from the user set. When it was the last one, the key is deleted instead of being
     * stored empty, so later reads see it as absent.
     */
    @Synchronized
    private fun removeCardFromUserSet(vid: String) {
        try {
            var userSet = (
                    Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-user-set", null)?.split("|") ?: listOf()
                    ).toMutableList()

            if (userSet.contains(vid)) {
                userSet.remove(vid)

                // The selection in "virtual-card-selected" is not touched here, so it can still
                // name a removed vid.
                if (userSet.isNotEmpty()) {
                    Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-user-set", userSet.joinToString("|"))
                } else {
                    Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-user-set")
                }
            }

        } catch (e: Exception) { }
    }

    /**
     * Removes vid from the global set and then cleans up its personal data, its updated-list
     * entry, its restore mapping and its user-set entry.
     */
    @Synchronized
    private fun removeCardFromGlobalSet(vid: String) {
        try {
            var globalSet = (
                    Settings.getString(SettingsKeys.getRegionalVCardGroupName(
                        SessionStore.regionGroup,
                        SessionStore.region), "virtual-card-set", null)?.split("|") ?: listOf()
                    ).toMutableList()

            if (globalSet.contains(vid)) {
                globalSet.remove(vid)

                if (globalSet.isNotEmpty()) {
                    Settings.putString(
                        SettingsKeys.getRegionalVCardGroupName(
                            SessionStore.regionGroup,
                            SessionStore.region
                        ), "virtual-card-set", globalSet.joinToString("|")
                    )
                } else {
                    // When the global set becomes empty, the whole regional Settings group is
                    // cleared with a synchronous commit. That drops every entry in the group,
                    // including open data, restore map, colors and color chains for the region.
                    val sp = Settings.getPrefs(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region))
                    with(sp.edit()) {
                        clear()
                        commit()
                    }
                }
            }

        } catch (e: Exception) { }

        // These cascading removals run even when updating the global set above failed.
        removeCardPData(vid)
        removeFromUpdatedCardList(vid)
        removeRestoreCardInfo(vid)
        removeCardFromUserSet(vid)
    }

    /**
     * Open data is stored as plain JSON under the hashed vid, separate from the encrypted card.
     */
    private fun saveCardOpenData(vid: String, data: VirtualCardOpenData) {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()
        val dataString = Gson().toJson(data)
        Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-opendata-$label", dataString)
    }

    /**
     * When open data is missing it is rebuilt from the decrypted card and saved, so the first read
     * costs one decryption. When the card cannot be loaded the result is null.
     */
    private fun getCardOpenData(vid: String): VirtualCardOpenData? {
        val label = DeviceInfo.sha256(vid.toByteArray()).toHex()
        val prefData = Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-opendata-$label", "")
        return if (prefData.isNullOrEmpty()) {
            val loadedCard = loadCard(vid)
            if (loadedCard != null) {
                val data = VirtualCardOpenData(
                    number = loadedCard.number,
                    visualInfo = loadedCard.visualInfo,
                    expDate = loadedCard.expDate,
                    type = loadedCard.type
                )
                // Cards written by saveCard carry a null number and visual info, so open data
                // rebuilt from them has none either.
                saveCardOpenData(vid, data)
                data
            } else {
                null
            }
        } else {
            Gson().fromJson(prefData, VirtualCardOpenData::class.java)
        }
    }

    override fun findUserCardVidByNumber(number: String): String? {
        return try {
            findCardVidByNumber(number, false)
        } catch (_: Exception) {
            null
        }
    }

    override fun findCardVidByNumber(number: String): String? {
        return try {
            findCardVidByNumber(number, true)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Searches open data first and falls back to decrypting cards. Because map runs before
     * firstOrNull, every vid's open data is read, and on fallback every card is loaded, even when
     * the first entry matches.
     */
    private fun findCardVidByNumber(number: String, global: Boolean = false): String? {
        val cards = if (global) getGlobalCardsList() else getUserCardsList()
        // The first vid whose open-data number equals number wins, in list order.
        val foundVid = cards.map { vid -> vid to getCardOpenData(vid) }
            .firstOrNull { it.second?.number == number }?.first
        // The fallback compares numbers on decrypted cards, which saveCard stores with a null
        // number, so it matches only cards whose stored record still carries one.
        if (foundVid == null) {
            return cards.map { vid -> getCard(vid) }
                .firstOrNull { it?.number == number }?.vid
        }
        return foundVid
    }

    /**
     * Searches open data and then decrypted cards of the user set. A match without visual info,
     * and no match at all, both give VirtualCardVisualInfo with an empty first field and 0.
     */
    override fun findCardByNumber(number: String): VirtualCardVisualInfo {
        findCardOpenDataByNumber(number)?.let { return it.visualInfo ?: VirtualCardVisualInfo("", 0) }
        findCardDataByNumber(number)?.let { return it.visualInfo ?: VirtualCardVisualInfo("", 0) }
        return VirtualCardVisualInfo("", 0)
    }

    /**
     * As in findCardVidByNumber, every entry of the chosen list is loaded before the first match
     * is picked.
     */
    private fun findCardOpenDataByNumber(number: String, global: Boolean = false): VirtualCardOpenData? {
        return (if (global) getGlobalCardsList() else getUserCardsList())
            .map { vid -> getCardOpenData(vid) }
            .firstOrNull { it?.number == number }
    }

    private fun findCardDataByNumber(number: String, global: Boolean = false): VirtualCard? {
        return (if (global) getGlobalCardsList() else getUserCardsList())
            .map { vid -> getCard(vid) }
            .firstOrNull { it?.number == number }
    }

    /**
     * Replaces only the visual info in open data. Nothing is saved when open data is missing and
     * cannot be rebuilt.
     */
    override fun updateCardVisualInfo(vid: String, visualInfo: VirtualCardVisualInfo) {
        val updatedCardOpenData = getCardOpenData(vid)

        if (updatedCardOpenData != null) {
            saveCardOpenData(
                vid,
                VirtualCardOpenData(
                    number = updatedCardOpenData.number,
                    visualInfo = visualInfo,
                    expDate = updatedCardOpenData.expDate,
                    type = updatedCardOpenData.type
                )
            )
        }
    }

    override fun getCardNumber(vid: String): String {
        return getCardOpenData(vid)?.number ?: ""
    }

    /**
     * Number, expiry and profile type come from open data, and a missing number becomes an empty
     * string.
     */
    override fun getCardNumberInfo(vid: String): CardListItem {
        val cardOpenData = getCardOpenData(vid)
        return CardListItem(cardOpenData?.number ?: "", cardOpenData?.expDate, profile = cardOpenData?.type)
    }

    override fun getCardVisualInfo(vid: String): VirtualCardVisualInfo {
        return getCardOpenData(vid)?.visualInfo ?: VirtualCardVisualInfo("", 0)
    }

    override fun getCardProfileId(vid: String): Int? {
        return getCardOpenData(vid)?.type
    }

    /**
     * Returns 0 when the type is unknown, unlike getCardProfileId, which returns null.
     */
    override fun getCardProfileInfo(vid: String): Int {
        return getCardOpenData(vid)?.type ?: 0
    }

    /**
     * Colors are stored per color id as JSON, and a failed write is ignored.
     */
    private fun saveCardColor(data: CardColor) {
        try {
            val colorJson = Gson().toJson(data)
            Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "card-color-${data.id}", colorJson)
        } catch (e: Exception) {

        }
    }

    override fun updateCardColorsInfo(info: List<CardColor>) {
        try {
            info.forEach {
                saveCardColor(it)
            }
        } catch (e: Exception) {}
    }

    /**
     * Resolves a vid to its profile type from open data, then to a color id through the
     * "card-profile-color-list" chain, then to the stored CardColor. Any missing link, including
     * missing open data that trips the !!, gives null.
     */
    @Synchronized
    override fun getCardColor(vid: String): CardColor? {
        return try {
            val cardInfo = getCardOpenData(vid)!!
            // Color ids come from the profile chains written by updateProfileColorsIdsList, not
            // from the card itself.
            val colorId = getColorId(cardInfo.type)
            if (colorId != null) {
                getCardColor(colorId)
            } else null
        } catch (e: Exception) { null }
    }

    override fun getCardColor(id: Int): CardColor? {
        return loadCardColor(id)
    }

    /**
     * An absent entry or an unparsable JSON gives null.
     */
    private fun loadCardColor(id: Int): CardColor? {
        try {
            val colorJson = Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "card-color-$id", "")
            if (!colorJson.isNullOrEmpty()) {
                return Gson().fromJson(colorJson, CardColor::class.java)
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Ids without a stored color are dropped, so the result can be shorter than ids.
     */
    override fun getCardColors(ids: List<Int>): List<CardColor> {
        return ids.mapNotNull { getCardColor(it) }
    }

    /**
     * Lists color ids whose stored updated value differs from the profile's, including colors
     * never stored. forceUpdate true limits the scan to profiles of cards the user holds, and
     * false scans the merged full profile list.
     */
    override suspend fun getCardColorsUpdateRequireIds(forceUpdate: Boolean): List<Int> {
        Logging.log("CARDPROFILES", "getCardColorsUpdateRequireIds")

        val res = mutableListOf<Int>()
        val profiles = if(!forceUpdate) getCardProfiles() else getPresentCardProfiles()
        Logging.log("CARDPROFILES", "profiles $profiles")
        profiles.forEach { p ->
            p.color?.let { c ->
                val present = getCardColor(c.id)

                // A missing stored color has a null updated value, which never equals the
                // profile's value, so that color is always requested.
                if (present?.updated != c.updated) {
                    res.add(c.id)
                }
            }
        }
        Logging.log("CARDPROFILES", "res $res")
        return res
    }

    /**
     * Written by saveCard on every save and removed by removeCard and issueAuthProcessing.
     */
    private fun saveCardFingerprint(vid: String, fingerprint: String) {
        val hashedVid = DeviceInfo.sha256(vid.toByteArray()).toHex()
        Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-fingerprint-$hashedVid", fingerprint)
    }

    /**
     * Returns the stored SHA-256 hex of the image records, an empty string for a card saved
     * without an image, or null on error.
     */
    override fun getCardFingerprint(vid: String): String? {
        return try {
            val hashedVid = DeviceInfo.sha256(vid.toByteArray()).toHex()
            Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-fingerprint-$hashedVid", "")
        } catch (e: Exception) {
            null
        }
    }

    override fun getPCardDataUpdated(vid: String): String? {
        FeatureFlags.hasNfcMode2()
        return null
    }

    /**
     * Takes personal-card data encrypted with the COMMUNICATE key and keeps only the perso expdate
     * and extra values and the field object. Any photo is moved to its own encrypted Settings
     * entry. The reduced JSON is re-encrypted and stored through PCardInfoHelper, with expDate as
     * its updated value. Returns the remaining field names, or an empty list on failure. Null data
     * removes the stored personal info.
     */
    @Synchronized
    override fun updateCardPData(vid: String, data: String?, expDate: String?): List<String> {
        if (data != null) {
            try {
                Logging.loge("PCardInfo", "$vid load 1")
                val prefix = DeviceInfo.sha256(vid.toByteArray()).toHex()
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)

                val decCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                // All three ciphers below use the COMMUNICATE key with the communicate IV that
                // keyContainerProcessing stored.
                val decEncryptionIv = (Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-communicate-iv-$prefix", "") ?: "").decodeBase64()
                val decEntry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                decCipher.init(
                    Cipher.DECRYPT_MODE,
                    decEntry,
                    IvParameterSpec(decEncryptionIv)
                )

                // The final record and the photo each get their own initialised encryption cipher,
                // so neither doFinal depends on the other's state.
                val encCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val encEntry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                encCipher.init(
                    Cipher.ENCRYPT_MODE,
                    encEntry,
                    IvParameterSpec(decEncryptionIv)
                )

                val encCipher2 = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val encEntry2 = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                encCipher2.init(
                    Cipher.ENCRYPT_MODE,
                    encEntry2,
                    IvParameterSpec(decEncryptionIv)
                )

                Logging.loge("PCardInfo", "$vid load 2")
                val dataRaw = data.decodeBase64()
                val decDataJSON = try {
                    Logging.loge("PCardInfo", "$vid load 2.1")
                    // The same 128-byte plausibility check as decCard. On a failure the decryption
                    // cipher is re-initialised and the data is streamed once more.
                    val initialSize = decCipher.getOutputSize(dataRaw.size)
                    val resEnc = decCipher.doFinal(dataRaw)
                    if (abs(resEnc.size - initialSize) > 128) throw Exception()
                    JSONObject(resEnc.decodeToString())
                } catch (e: Exception) {
                    Logging.loge("PCardInfo", "$vid load 2.2")
                    val entry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                    decCipher.init(
                        Cipher.DECRYPT_MODE,
                        entry,
                        IvParameterSpec(decEncryptionIv)
                    )
                    JSONObject(streamEncDec(dataRaw, decCipher).decodeToString())
                }

                Logging.loge("PCardInfo", "$vid load 3")

                Logging.loge("PCardInfo", "$vid load 4")
                var exp: String? = null
                var extra: String? = null
                if (decDataJSON.has("perso")) {

                    Logging.loge("PCardInfo", "$vid load 5")
                    val persoData = decDataJSON.getJSONObject("perso")

                    // JSONObject.getString throws for a missing key, and the catch turns that into
                    // null, so either value may be absent.
                    exp = try { persoData.getString("expdate") } catch (_: Exception) { null }
                    Logging.loge("PCardInfo", "$vid load 6")
                    extra = try { persoData.getString("extra") } catch (_: Exception) { null }

                    Logging.loge("PCardInfo", "$vid load 7")
                }
                Logging.loge("PCardInfo", "$vid load 8")
                Logging.loge("PCardInfo", "$vid load 9")
                Logging.loge("PCardInfo", "$vid load 10")

                // When the decrypted JSON has no field object, decoratedRes is null and the stored
                // record contains only perso.
                val decoratedRes = if (decDataJSON.has("field")) {
                    val fieldsData = decDataJSON.getJSONObject("field")

                    if (fieldsData.has("photo")) {
                        var photoData = try { fieldsData.getString("photo") } catch (_: Exception) { "" }

                        // A photo entry that is present but empty deletes the stored photo. A
                        // non-empty one is decoded from Base64 and encrypted again.
                        if (photoData.isNullOrEmpty()) {
                            removePCardPhoto(vid)
                        } else {
                            // The photo is encrypted with the COMMUNICATE key, falling back to
                            // streaming when doFinal throws.
                            photoData = photoData.decodeBase64().let {
                                val initialSize = encCipher2.getOutputSize(it.size)
                                val resEnc = try {
                                    encCipher2.doFinal(it)
                                } catch (e: Exception) {
                                    val entry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                                    encCipher2.init(
                                        Cipher.ENCRYPT_MODE,
                                        entry,
                                        IvParameterSpec(decEncryptionIv)
                                    )
                                    streamEncDec(it, encCipher2)
                                }
                                // An empty result, or one more than 128 bytes from the expected
                                // size, is encrypted once more through a fresh cipher using
                                // streaming.
                                if (abs(resEnc.size - initialSize) > 128 || resEnc.isEmpty()) {

                                    val retryCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                                    val retryEntry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                                    retryCipher.init(
                                        Cipher.ENCRYPT_MODE,
                                        retryEntry,
                                        IvParameterSpec(decEncryptionIv)
                                    )

                                    streamEncDec(it, retryCipher)
                                } else {
                                    resEnc
                                }
                            }.toBase64()
                            updatePCardPhoto(vid, photoData)
                        }

                        // The photo is removed from the field object, so neither the stored record
                        // nor the returned names contain it.
                        fieldsData.remove("photo")
                    }

                    fieldsData
                } else null
                Logging.loge("PCardInfo", "$vid load 11")

                Logging.loge("PCardInfo", "$vid update 1")
                // The object built here holds only the kept perso values and the remaining fields.
                // Other top-level keys of the decrypted JSON are dropped.
                val encryptedData = JSONObject().apply {

                    // perso is written only when at least one of expdate and extra is non-empty.
                    if (!exp.isNullOrEmpty() || !extra.isNullOrEmpty()) {
                        Logging.loge("PCardInfo", "$vid update 2")
                        val persoData = JSONObject().apply {
                            if (!exp.isNullOrEmpty()) {
                                Logging.loge("PCardInfo", "$vid update 3")
                                put("expdate", exp)
                            }
                            Logging.loge("PCardInfo", "$vid update 4")
                            if (!extra.isNullOrEmpty()) {
                                Logging.loge("PCardInfo", "$vid update 5")
                                put("extra", extra)
                            }
                        }
                        Logging.loge("PCardInfo", "$vid update 6")
                        put("perso", persoData)
                    }

                    Logging.loge("PCardInfo", "$vid update 7")
                    decoratedRes?.let{
                        Logging.loge("PCardInfo", "$vid update 8")
                        put("field", it)
                    }

                    Logging.loge("PCardInfo", "$vid update 9")
                }.toString().toByteArray().let {

                    // Same encrypt, stream and retry sequence as for the photo, applied to the
                    // reduced JSON.
                    val initialSize = encCipher.getOutputSize(it.size)
                    val resEnc = try {
                        encCipher.doFinal(it)
                    } catch (e: Exception) {
                        val entry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                        encCipher.init(
                            Cipher.ENCRYPT_MODE,
                            entry,
                            IvParameterSpec(decEncryptionIv)
                        )
                        streamEncDec(it, encCipher)
                    }

                    // A result that is empty or far from the expected size is encrypted again on a
                    // new cipher instance.
                    if (abs(resEnc.size - initialSize) > 128 || resEnc.isEmpty()) {
                        val retryCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                        val retryEntry = keyStore.getKey("$prefix-COMMUNICATE", null) as SecretKey
                        retryCipher.init(
                            Cipher.ENCRYPT_MODE,
                            retryEntry,
                            IvParameterSpec(decEncryptionIv)
                        )

                        streamEncDec(it, retryCipher)
                    } else {
                        resEnc
                    }
                }.toBase64()

                Logging.loge("PCardInfo", "$vid update 10")
                // The encrypted Base64 record is stored with expDate as its updated value.
                PCardInfoHelper.savePCardInfo(vid, PCardInfo(
                    data = encryptedData,
                    updated = expDate
                ))

                Logging.loge("PCardInfo", "$vid update 11")

                // Names of the fields kept in the record, photo excluded; an empty list when no
                // field object was present.
                return decoratedRes?.keys()?.asSequence()?.toList() ?: listOf()
            } catch (e: Exception) {
                Logging.loge("PCardInfo", "$vid update error\n $e \n${e.message} \n${e.stackTrace}")
                e.stackTrace.forEach { t ->
                    Logging.loge("PCardInfo", "${t.fileName}/${t.className}/${t.methodName}/${t.lineNumber}")
                }
                return listOf()
            }
        } else {
            // Null data means no personal info, so any stored record for the vid is deleted.
            PCardInfoHelper.removePCardInfo(vid)
            return listOf()
        }
    }

    /**
     * Runs loadPCardInfoDetail on Dispatchers.IO, passing this worker so it can reach the card
     * data.
     */
    override suspend fun getPCardInfoDetail(number: String): PCardInfoDetail? {
        return withContext(Dispatchers.IO) {
            loadPCardInfoDetail(number, this@VirtualCipurseCardWorkerImpl)
        }
    }

    override suspend fun getPCardPhoto(number: String): String? {
        return withContext(Dispatchers.IO) {
            loadPCardPhoto(number, this@VirtualCipurseCardWorkerImpl)
        }
    }

    private fun updatePCardPhoto(vid: String, data: String) {
        val hashedId = DeviceInfo.sha256(vid.toByteArray()).toHex()
        Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "personal-card-photo-$hashedId", data)
    }

    private fun removePCardPhoto(vid: String) {
        val hashedId = DeviceInfo.sha256(vid.toByteArray()).toHex()
        Settings.removeKey(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "personal-card-photo-$hashedId")
    }

    override fun updateFields(fields: List<PCardInfoField>) {
        PCardInfoHelper.updateFields(fields)
    }

    override fun checkMissingFields(fieldsLabels: List<String>): List<String> {
        return PCardInfoHelper.checkMissingFields(fieldsLabels)
    }

    override fun checkUnusedFields(fieldsLabels: List<String>) {
        PCardInfoHelper.checkUnusedFields(fieldsLabels)
    }

    /**
     * Decrypts every user card once so later getCard calls are served from App's cache. Failures
     * are ignored here, and loadCard records them on the updated list.
     */
    override fun cardsPreload() {
        (getUserCardsList()).forEach { vid ->
            try {
                loadCard(vid)
            } catch (e: Exception) {

            }
        }
    }

    override fun removeCardPData(vid: String) {
        PCardInfoHelper.removePCardInfo(vid)
    }

    /**
     * Vids whose stored card failed to decrypt, put there by loadCard and kept until
     * updateCardLastStatusTime or removal takes them off.
     */
    @Synchronized
    override fun getUpdatedCardList(): List<String> {
        return try {
            Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-updated", null)?.split("|") ?: listOf()
        } catch (e: Exception) {
            listOf()
        }
    }

    /**
     * Appends vid to the global set when it is missing and always passes it on to
     * addCardToUserSet.
     */
    @Synchronized
    private fun addCardToGlobalSet(vid: String) {
        try {
            var globalSet = (
                    Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-set", null)?.split("|") ?: listOf()
                    ).toMutableList()

            if (!globalSet.contains(vid)) {
                globalSet.add(vid)
                Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-set", globalSet.joinToString("|"))
            }
            // This also runs when vid was already in the global set, so such a vid still rejoins
            // the user set.
            addCardToUserSet(vid)
        } catch (e: Exception) { }
    }

    /**
     * Appends vid to the user set. Only a vid added here becomes the selected card, so re-adding
     * an existing vid leaves the selection untouched.
     */
    @Synchronized
    private fun addCardToUserSet(vid: String) {
        try {
            var userSet = (
                    Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-user-set", null)?.split("|") ?: listOf()
                    ).toMutableList()
            // Duplicates are never stored, since the contains check guards the add.
            if (!userSet.contains(vid)) {
                userSet.add(vid)
                Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-user-set", userSet.joinToString("|"))
                Logging.log("VCARD_SELECT", "2 | $vid")
                Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region),"virtual-card-selected", vid)
            }

        } catch (e: Exception) { }
    }

    // Builds the MF as a TLV: AID (4F), UID (4A), label (50) and version (4B) inside tag 88
    private fun createMF(uid: String, version: Int): ByteArray {
        // Region 43 takes its AID from a different string resource. The length byte is the number
        // of hex characters divided by two.
        val tagAID = if (SessionStore.region == 43) {
            "4F" + AppHelpers.hex(App.context.getString(R.string.VIRTUAL_AID_ADDITIONAL_01).length / 2) + App.context.getString(R.string.VIRTUAL_AID_ADDITIONAL_01)
        } else {
            "4F" + AppHelpers.hex(App.context.getString(R.string.VIRTUAL_AID).length / 2) + App.context.getString(R.string.VIRTUAL_AID)
        }
        // The UID tag uses a fixed length byte 0A, which is 10 bytes: uid as hex followed by "NVC"
        // as 3 bytes. The length therefore matches only when uid is 14 hex digits.
        val tagUID = "4A0A" + uid + "NVC".toHexString()
        val tagLabel = "50" + AppHelpers.hex("UM_VIRTUAL_CARD".toHexString().length / 2) + "UM_VIRTUAL_CARD".toHexString()
        // Version 1 gives 05, above 1 gives 06, and 0 or less gives the first MARKER_BYTES value,
        // the same mapping as changeMfVersion.
        val tagVersion = "4B01" + (if (version == 1) "05" else if (version > 1) "06" else AppHelpers.hex(MARKER_BYTES.first().toInt()))

        // The outer length is the sum of the four inner tags in bytes. A 9-byte AID tag plus UID
        // 12, label 17 (15 characters plus tag and length) and version 3 gives 41 bytes.
        val hex = "88" + AppHelpers.hex(
            tagAID.length / 2 + tagUID.length / 2 + tagLabel.length / 2 + tagVersion.length / 2
        ) + tagAID + tagUID + tagLabel + tagVersion
        return hex.hexToBytes()
    }

    /**
     * Clears the four keystore aliases and the stored data, fingerprint and IVs for the prefix. It
     * then derives the AUTH key and the issue IV that initCard uses to decrypt the issue payload,
     * and imports the key into Android Keystore.
     */
    private fun issueAuthProcessing(issueData: ByteArray, prefix: String) {
        try {
            deleteVirtualCardKey("$prefix-CARD")
            deleteVirtualCardKey("$prefix-AUTH")
            deleteVirtualCardKey("$prefix-PROCESSING")
            deleteVirtualCardKey("$prefix-COMMUNICATE")

            Settings.removeKey(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-data-$prefix"
            )
            Settings.removeKey(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-fingerprint-$prefix"
            )
            Settings.removeKey(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-issue-iv-$prefix"
            )
            Settings.removeKey(
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-communicate-iv-$prefix"
            )
        } catch (e: Exception) { }

        // The key material is the XOR of the bytes at even and at odd positions
        val dataBlock1 = mutableListOf<Byte>()
        val dataBlock2 = mutableListOf<Byte>()
        // Bytes B0 B1 B2 B3 split into dataBlock1 = B0 B2 and dataBlock2 = B1 B3.
        issueData.forEachIndexed { index, byte ->
            if (index % 2 == 0) dataBlock1.add(byte) else dataBlock2.add(byte)
        }

        val keyData = xorBytes(dataBlock1.toByteArray(), dataBlock2.toByteArray())

        // The 32-byte SHA-256 of the XOR result becomes the AUTH key, so it is an AES-256 key
        // whatever the length of authData.
        val issueKeyHash = DeviceInfo.sha256(keyData)

        val builtKey = SecretKeySpec(issueKeyHash, "AES")

        // The issue IV is the first 16 bytes of SHA-256 applied to the key bytes, stored in Base64
        // for initCard.
        val ivKeyHash = ByteArray(16)
        System.arraycopy(DeviceInfo.sha256(issueKeyHash), 0, ivKeyHash, 0, 16)
        Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-issue-iv-$prefix", ivKeyHash.toBase64())

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // From API level S (Android 12) a StrongBox-backed import is tried first, and both catch
        // branches repeat the import without StrongBox. Older versions import without StrongBox at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                keyStore.setEntry(
                    "$prefix-AUTH", KeyStore.SecretKeyEntry(builtKey),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setIsStrongBoxBacked(true)
                        .build()
                )
            } catch (e: StrongBoxUnavailableException) {
                keyStore.setEntry(
                    "$prefix-AUTH", KeyStore.SecretKeyEntry(builtKey),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                )
            } catch (e: Exception) {
                keyStore.setEntry(
                    "$prefix-AUTH", KeyStore.SecretKeyEntry(builtKey),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                )
            }
        } else {
            keyStore.setEntry(
                "$prefix-AUTH", KeyStore.SecretKeyEntry(builtKey),
                KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
        }
    }

    /**
     * Derives two keys from the issue payload's key material and imports both into Android
     * Keystore. PROCESSING is the raw XOR result with no padding, and COMMUNICATE is the SHA-256
     * of that result with PKCS7 padding. The value firstBlock() returns for that hash is stored as
     * the communicate IV.
     */
    private fun keyContainerProcessing(keyData: ByteArray, prefix: String) {
        // The key material is the XOR of the bytes at odd and at even positions
        val dataBlock1 = mutableListOf<Byte>()
        val dataBlock2 = mutableListOf<Byte>()
        // Index 0 goes to dataBlock2 and index 1 to dataBlock1, the reverse of
        // issueAuthProcessing's assignment.
        keyData.forEachIndexed { index, byte ->
            if (index % 2 == 0) dataBlock2.add(byte) else dataBlock1.add(byte)
        }

        val cardKeyData = xorBytes(dataBlock1.toByteArray(), dataBlock2.toByteArray())

        val cardCardKey = SecretKeySpec(cardKeyData, "AES")

        // The COMMUNICATE key is the 32-byte hash, so it is AES-256 even when the PROCESSING key
        // is shorter.
        val cardKeyHash = DeviceInfo.sha256(cardKeyData)
        val cardCardIVKey = SecretKeySpec(cardKeyHash, "AES")

        // The IV is stored in Base64 under the communicate key name; removeCard and
        // issueAuthProcessing delete it.
        Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-communicate-iv-$prefix", cardKeyHash.firstBlock().toBase64())

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Each branch imports both aliases. If the StrongBox import of the second one fails, the
        // fallback imports both again without StrongBox, replacing the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                keyStore.setEntry(
                    "$prefix-PROCESSING", KeyStore.SecretKeyEntry(cardCardKey),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setIsStrongBoxBacked(true)
                        .build()
                )
                keyStore.setEntry(
                    "$prefix-COMMUNICATE", KeyStore.SecretKeyEntry(
                        cardCardIVKey
                    ),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setIsStrongBoxBacked(true)
                        .build()
                )
            } catch (e: StrongBoxUnavailableException) {
                keyStore.setEntry(
                    "$prefix-PROCESSING", KeyStore.SecretKeyEntry(cardCardKey),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                keyStore.setEntry(
                    "$prefix-COMMUNICATE", KeyStore.SecretKeyEntry(
                        cardCardIVKey
                    ),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                )
            } catch (e: Exception) {
                keyStore.setEntry(
                    "$prefix-PROCESSING", KeyStore.SecretKeyEntry(cardCardKey),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                keyStore.setEntry(
                    "$prefix-COMMUNICATE", KeyStore.SecretKeyEntry(
                        cardCardIVKey
                    ),
                    KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                )
            }
        } else {
            keyStore.setEntry(
                "$prefix-PROCESSING", KeyStore.SecretKeyEntry(cardCardKey),
                KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            keyStore.setEntry(
                "$prefix-COMMUNICATE", KeyStore.SecretKeyEntry(
                    cardCardIVKey
                ),
                KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
        }
    }

    /**
     * Runs the data through a CipherInputStream in 8 KB reads and collects the output. The cipher
     * must already be initialised, and the stream finishes it, so the instance needs init again
     * before reuse.
     */
    private fun streamEncDec(sourceData: ByteArray, maindCipher: Cipher): ByteArray {
        val input = CipherInputStream(
            ByteArrayInputStream(sourceData),
            maindCipher
        )

        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var r: Int
        // read returns -1 at end of stream, which ends the loop; r holds the number of bytes
        // actually read in each pass.
        while (input.read(buffer).also { r = it } >= 0) {
            output.write(buffer, 0, r)
        }

        return output.toByteArray()
    }

    /**
     * Every exception is printed and ignored, so removeCard and issueAuthProcessing continue with
     * the remaining aliases.
     */
    private fun deleteVirtualCardKey(keyName: String) {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            keyStore.deleteEntry(keyName)
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the JSON list of profile-to-color chains. The first entry for the profile wins, and an
     * absent or unreadable list gives null.
     */
    @Synchronized
    private fun getColorId(profile: Int): Int? {
        return try {
            val gson = Gson()
            val colorListData = Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "card-profile-color-list", "")

            val list: List<CardProfileColorChain> = gson.fromJson(colorListData, object : TypeToken<List<CardProfileColorChain>>() {}.type)
            list.firstOrNull { it.profile == profile }?.color
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Merges new chains over the stored ones and writes the result back. An unreadable stored list
     * counts as empty.
     */
    @Synchronized
    private fun updateProfileColorsIdsList(colors: List<CardProfileColorChain>) {
        try {
            val gson = Gson()
            val present: List<CardProfileColorChain> = try {
                val colorListData = Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "card-profile-color-list", "")
                gson.fromJson(colorListData, object : TypeToken<List<CardProfileColorChain>>() {}.type)
            } catch (e: Exception) {
                listOf()
            }

            // Incoming chains replace stored ones for the same profile, and stored chains for
            // other profiles are kept: stored [(1,10),(2,20)] with new [(1,11)] gives
            // [(1,11),(2,20)].
            val merged = colors.toMutableList()
            present.forEach{ p ->
                if (merged.none { it.profile == p.profile  }) {
                    merged.add(p)
                }
            }

            Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "card-profile-color-list", gson.toJson(merged))
        } catch (e: Exception) { }
    }

    /**
     * Adds vid to "virtual-card-updated" unless it is already listed, so each vid appears once.
     */
    @Synchronized
    override fun putToUpdatedCardList(vid: String) {
        try {
            val updatedList = (
                    Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-updated", null)?.split("|") ?: listOf()
                    ).toMutableList()

            if (!updatedList.contains(vid)) {
                updatedList.add(vid)
                Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-updated", updatedList.joinToString("|"))
            }

        } catch (e: Exception) { }
    }

    /**
     * Rewrites the list without vid. The list is written back even when it becomes empty.
     */
    @Synchronized
    override fun removeFromUpdatedCardList(vid: String) {
        try {
            val updatedList = (
                    Settings.getString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-updated", null)?.split("|") ?: listOf()
                    ).toMutableList()

            if (updatedList.contains(vid)) {
                updatedList.remove(vid)

                Settings.putString(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), "virtual-card-updated", updatedList.joinToString("|"))
            }

        } catch (e: Exception) { }
    }

    /**
     * Saves without rewriting number and visual info in open data; only expiry and type are
     * refreshed when they differ.
     */
    override fun updateCard(card: VirtualCard) {
        saveCard(card, false)
    }

    /**
     * Personal data is available only when the last recorded status code is 200 and an encrypted
     * card entry exists.
     */
    override fun updateCardPDataAvailable(vid: String): Boolean {
        return getCardLastStatus(vid) == 200 && cardDataPresent(vid)
    }

    /**
     * Takes a SecureRandom int below Int.MAX_VALUE and masks the hashCode of its decimal string to
     * a non-negative value. That number's decimal string is hashed with SHA-256 and returned as
     * hex.
     */
    private fun getNonce(): String {
        return DeviceInfo.sha256(SecureRandom().nextInt(Int.MAX_VALUE).toString().hashCode().and(0x7fffffff).toString().toByteArray()).toHex()
    }

    // Writes the MF version into the last byte of the file
    private fun changeMfVersion(data: BinaryFile, fieldsCount: Int): BinaryFile {
        return data.data.let {
            // fieldsCount 1 gives 05, 2 or more gives 06, and 0 gives the first MARKER_BYTES byte.
            // Callers pass the record count divided by three, so 3 to 5 records give 05.
            val versionValue = when {
                fieldsCount == 1 -> "05"
                fieldsCount > 1 -> "06"
                else -> AppHelpers.hex(MARKER_BYTES.first().toInt())
            }

            // The last byte is the value of the version tag that createMF places at the end of the
            // MF. An empty array would make the index -1 and throw.
            it[it.size - 1] = versionValue.hexToBytes().first()

           BinaryFile(it)
        }
    }
}
