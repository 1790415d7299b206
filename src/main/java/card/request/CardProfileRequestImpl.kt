package card.request

import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardProfileResponseData
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfileRequestImpl(
    private val apiService: ApiService
) : CardProfileRequest {
    
    override suspend fun execute(profileId: Int): ApiResponse<CardProfile?> {
        val signature = hashString("${SessionStore.region}${profileId}")

        val gson = Gson()
        val response = apiService.getCardProfile(SessionStore.region, profileId, CryptoUtils.cachedValue!!, signature)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.getStatus() == 0) {
                try {
                    val profile = String(
                        CryptoUtils.helper.decrypt(body.getProfile()!!.decodeBase64()),
                        Charsets.UTF_8
                    )
                    val data: CardProfileResponseData = gson.fromJson(profile, CardProfileResponseData::class.java)
                    ApiResponse.result(body.getStatus(), CardProfile(profileId, data.getName(), data.getPeriod(),null, data.getPrice(), data.getColor()))
                } catch (e: Exception) {
                    Logging.logger.d(e)
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.getStatus())
            }
        } else {
            ApiResponse.result(response.code())
        }
    }
}
