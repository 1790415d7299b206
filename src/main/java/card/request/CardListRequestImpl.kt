package card.request

import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.CardListResponseData

class CardListRequestImpl(
    private val apiService: ApiService
) : CardListRequest {

    override suspend fun execute(): ApiResponse<CardListResponseData?> {
        val signature = hashString("${SessionStore.region}")
        val response = apiService.listCards(SessionStore.region, CryptoUtils.cachedValue!!, signature)

        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.getStatus() == 0) {
                try {
                    val gson = Gson()
                    val list: MutableList<CardListItem> = mutableListOf()
                    for (item in body.getList()!!) {
                        val card: CardListItem = gson.fromJson(String(CryptoUtils.helper.decrypt(item.decodeBase64()), Charsets.UTF_8), CardListItem::class.java)
                        list.add(card)
                    }
                    ApiResponse.result(body.getStatus(), CardListResponseData(list))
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
