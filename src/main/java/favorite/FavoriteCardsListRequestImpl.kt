/*
 * Fetches the favorite cards. It sends a request signed over the region alone and, when the server
 * status is 0, decrypts the returned list with CryptoUtils.helper and parses it into
 * FavoriteCardItem objects. It maps each failure to a status-only result: the HTTP code, the
 * server's non-zero status, or -1 when decoding, decryption or parsing throws.
 */
package favorite

import signing.getSignature
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.Logging
import app.prefs.SessionStore

import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponseData

class FavoriteCardsListRequestImpl(private val apiService: ApiService) : FavoriteCardsListRequest {

    override suspend fun execute(): ApiResponse<FavoriteCardsListResponseData> {

        // No payload is sent, so the signature covers just the region. Region 77 gives "77".
        val requestIdentifier = getSignature("${SessionStore.region}")

        return apiService.listFavoriteCards(
            region = SessionStore.region,
            token = CryptoUtils.cachedValue!!,
            signature = requestIdentifier
        ).let { response ->
            if (response.isSuccessful) {
                val responseData = response.body()!!

                // Only status 0 carries a list to decrypt. Any other status is returned unchanged
                // without reading list.
                if (responseData.status == 0) {
                    try {
                        Logging.log("updateFavoriteCardsList", "decStart", false)
                        // The list is decoded from Base64, decrypted by CryptoUtils.helper and
                        // read as UTF-8 JSON. A null list makes the !! throw inside the try, which
                        // yields -1.
                        val result = CryptoUtils.helper.decrypt(CryptoUtils2.decodeBase64(responseData.list!!)).toString(Charsets.UTF_8)
                        val gson = Gson()
                        Logging.log("updateFavoriteCardsList", "createResult", false)

                        // The anonymous TypeToken keeps the element type List<FavoriteCardItem>,
                        // which would otherwise be lost to erasure, so Gson builds
                        // FavoriteCardItem objects and not maps.
                        ApiResponse.result(responseData.status, FavoriteCardsListResponseData(
                            favoriteCards = gson.fromJson(result, object: TypeToken<List<FavoriteCardItem>>() {}.type)
                        ))
                    } catch (exception: Exception) {
                        //TODO ошибка шифрования
                        ApiResponse.result(-1)
                    }

                } else {
                    // A non-zero server status, such as 3, is passed through as it is, with no
                    // card data.
                    ApiResponse.result(responseData.status)
                }
            } else {
                // When the HTTP call itself fails, its code, such as 500, is returned in place of
                // a server status.
                ApiResponse.result(response.code())
            }
        }

    }
}
