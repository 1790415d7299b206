/*
 * Fetches one card profile by id and decodes it into a CardProfile. The signature covers the
 * region followed by the profile id, so region "5" and id 12 sign "512". The profile field of a
 * status-0 reply is Base64-decoded, decrypted by CryptoUtils.helper and parsed as
 * CardProfileResponseData. Other outcomes return the body status, the HTTP code, or -1 when
 * decoding fails.
 */
package card.request

import app.prefs.decodeBase64
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.CryptoUtils
import signing.getSignature
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardProfileResponseData
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfileRequestImpl(
    private val apiService: ApiService
) : CardProfileRequest {
    
    override suspend fun execute(profileId: Int): ApiResponse<CardProfile> {
        val signature = getSignature("${SessionStore.region}${profileId}")

        val gson = Gson()
        val response = apiService.getCardProfile(SessionStore.region, profileId, CryptoUtils.cachedValue!!, signature)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    val profile = String(
                        CryptoUtils.helper.decrypt(body.profile!!.decodeBase64()),
                        Charsets.UTF_8
                    )
                    val data: CardProfileResponseData = gson.fromJson(profile, CardProfileResponseData::class.java)
                    // The id comes from the argument rather than from the decoded data, and the
                    // fourth CardProfile argument is null.
                    ApiResponse.result(body.status, CardProfile(profileId, data.name, data.period,null, data.price, data.color))
                } catch (e: Exception) {
                    Logging.logger.logStackTrace(javaClass.simpleName, e)
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.status)
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
