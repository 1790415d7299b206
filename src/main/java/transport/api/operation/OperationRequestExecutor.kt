/*
 * Fetches one operation by id: signs region plus id and calls the service. When a successful body
 * has status 0, the operation field is Base64-decoded, decrypted and parsed from UTF-8 JSON into
 * an OperationItem. Non-zero statuses pass through, and HTTP failures return the raw HTTP code.
 */
package transport.api.operation

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.decodeBase64
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.operation.OperationResponseData

/**
 * Returned as the status when decrypting or parsing the operation fails.
 */
private const val OPERATION_ERROR = -1

class OperationRequestExecutor(
    private val apiService: ApiService
) : OperationRequest {
    override suspend fun execute(id : Int): ApiResponse<OperationResponseData> {
        // The signed text is the region followed by the id, with no separator.
        val signature = getSignature(SessionStore.region.toString() + id.toString())

        val response = apiService.getOperation(SessionStore.region, id, CryptoUtils.cachedValue!!, signature)

        if (response.isSuccessful) {
            val response = response.body()!!

            return when (response.status) {
                0 -> try {
                    val gson = Gson()
                    val operationBytes = CryptoUtils.helper.decrypt(response.operation!!.decodeBase64())
                    val operation = gson.fromJson<OperationItem>(String(operationBytes, Charsets.UTF_8), OperationItem::class.java)

                    ApiResponse.result(response.status, OperationResponseData(operation))
                } catch (e : Exception) {
                    // Any exception maps to OPERATION_ERROR, including a missing operation field
                    // that makes the !! throw.
                    ApiResponse.result(OPERATION_ERROR)
                }
                else -> ApiResponse.result(response.status)
            }
        } else {
            // On a non-2xx HTTP response, the HTTP status code becomes the result status.
            return ApiResponse.result(response.raw().code)
        }

    }

}
