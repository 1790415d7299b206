package transport.api.operation

import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.decodeToBytes
import app.security.sign
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.operation.OperationResponseData

/**
 * Status returned when the operation payload cannot be decrypted or parsed.
 */
private const val OPERATION_ERROR = -1

class OperationRequestImpl(
    private val apiService: ApiService
) : OperationRequest {
    override suspend fun execute(id : Int): ApiResponse<OperationResponseData> {
        // The signature covers the region followed by the id, concatenated with no separator.
        val signature = sign(SessionStore.region.toString() + id.toString())

        val response = apiService.getOperation(SessionStore.region, id, CryptoUtils.aesKey!!, signature)

        // A non-2xx reply reports the HTTP code as its status, so callers see HTTP and API codes
        // in one field.
        if (response.isSuccessful) {
            val response = response.body()!!

            return when (response.status) {
                // Only status 0 carries a payload; any failure to decrypt or parse it becomes
                // OPERATION_ERROR.
                0 -> try {
                    val gson = Gson()
                    val operationBytes = CryptoUtils.helper.decrypt(response.operation!!.decodeToBytes())
                    val operation = gson.fromJson<OperationItem>(String(operationBytes, Charsets.UTF_8), OperationItem::class.java)

                    ApiResponse.result(response.status, OperationResponseData(operation))
                } catch (e : Exception) {
                    ApiResponse.result(OPERATION_ERROR)
                }
                else -> ApiResponse.result(response.status)
            }
        } else {
            return ApiResponse.result(response.raw().code)
        }

    }

}
