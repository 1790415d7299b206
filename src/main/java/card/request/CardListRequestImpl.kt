/*
 * Fetches the user's cards and turns each encrypted entry into a CardListItem. The request carries
 * the session region, CryptoUtils.cachedValue and a signature over the region alone. Each returned
 * list entry is Base64-decoded, decrypted by CryptoUtils.helper and parsed from UTF-8 JSON.
 * Results map to ApiResponse codes: the body status, the HTTP code when the call fails, or -1 when
 * an entry cannot be decoded.
 */
package card.request

import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.decodeBase64
import signing.getSignature
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.CardListResponseData

class CardListRequestImpl(
    private val apiService: ApiService
) : CardListRequest {

    override suspend fun fetchCards(): ApiResponse<CardListResponseData> {
        val signature = getSignature("${SessionStore.region}")
        val response = apiService.listCards(SessionStore.region, CryptoUtils.cachedValue!!, signature)

        return if (response.isSuccessful) {
            val body = response.body()!!
            if (body.status == 0) {
                try {
                    val gson = Gson()
                    val list: MutableList<CardListItem> = mutableListOf()
                    // A single bad entry ends the whole loop, because the catch returns -1 and no
                    // partial list is kept.
                    for (item in body.list!!) {
                        val card: CardListItem = gson.fromJson(String(CryptoUtils.helper.decrypt(item.decodeBase64()), Charsets.UTF_8), CardListItem::class.java)
                        list.add(card)
                    }
                    ApiResponse.result(body.status, CardListResponseData(list))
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
