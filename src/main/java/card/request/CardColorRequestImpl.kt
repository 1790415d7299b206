/*
 * Loads one card's color data from the server and maps it into a CardColor. The request is signed
 * over the region followed by the card id, and it carries CryptoUtils.cachedValue.
 * SessionStore.region must be set and cachedValue must be non-null before the call, or the !!
 * throws. An HTTP failure returns the HTTP code, a nonzero body status is passed through without
 * data, and status 0 yields the mapped color.
 */
package card.request

import com.google.gson.Gson

import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardColorResponse
import ru.cyvezo.transport.virtualcard.CardColor

import app.prefs.CryptoUtils
import app.prefs.SessionStore
import signing.getSignature

class CardColorRequestImpl(private val apiService: ApiService) : CardColorRequest {
    override suspend fun fetchColor(cardId: Int): ApiResponse<CardColor> {
        // The region and id are joined as text with no separator, so region 5 and card 12 sign
        // "512".
        val sign = getSignature(SessionStore.region.toString() + cardId)

        val gson = Gson()
        val response = apiService.getCardColor(SessionStore.region, cardId, CryptoUtils.cachedValue!!, sign)

        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }

        val responseBody = response.body()!! as CardColorResponse

        if (responseBody.status == 0) {
            try {
                val color = responseBody.color
                if (color == null)
                    // Status 0 with no color still counts as success but carries null data, so
                    // callers must handle null data.
                    return ApiResponse.result(responseBody.status, null)

                val data = CardColor(
                    cardId,
                    color.default,
                    color.artwork,
                    color.preview,
                    color.updated
                )

                return ApiResponse.result(responseBody.status, data)
            } catch (e: Exception) {
                return ApiResponse.result(-1)
            }
        } else {
            return ApiResponse.result(responseBody.status)
        }
    }
}
