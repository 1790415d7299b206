package card.request

import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardProfileResponseData
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfileListRequestImpl(
    private val apiService: ApiService
) : CardProfileListRequest {
    
    override suspend fun execute(): ApiResponse<List<CardProfile>?> {
        val signature = hashString("${SessionStore.region}")
        val gson = Gson()
        val response = apiService.listCardProfiles(SessionStore.region, CryptoUtils.cachedValue!!, signature)
        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.getStatus() == 0) {
                try {
                    val list = String(
                        CryptoUtils.helper.decrypt(body.getList()!!.decodeBase64()),
                        Charsets.UTF_8
                    )
                    val data: List<CardProfileResponseData?> = Gson().fromJson(list, CardProfileListType().type)
                    ApiResponse.result(body.getStatus(), data.filterNotNull().map { CardProfile(it.getId(), it.getName(), it.getPeriod(), it.getPrice(), null, it.getColor()) })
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
