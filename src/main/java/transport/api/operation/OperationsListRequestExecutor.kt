/*
 * Fetches a page of operations. It signs region, start id and page size, and picks the endpoint by
 * whether a time filter is given. For a status-0 body it decrypts and parses each Base64 entry
 * into an OperationItem. A failure on any entry fails the whole page with OPERATION_ERROR; other
 * statuses and HTTP codes pass through.
 */
package transport.api.operation

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import app.prefs.decodeBase64
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.operation.OperationsListResponseData

private const val OPERATION_ERROR = -1

class OperationsListRequestExecutor(
    private val apiService: ApiService
) : OperationsListRequest {
    override suspend fun execute(startId : Int, pageSize : Int, timeFilter : String?): ApiResponse<OperationsListResponseData> {
        // The time filter is not part of the signed text, even when it is sent.
        val signature = getSignature(SessionStore.region.toString() + startId.toString() + pageSize.toString())
        Logging.logger.log("OP_LIST",signature,false)

        // A null or empty filter uses the id-based listing endpoint.
        val response = if(timeFilter.isNullOrEmpty()) {
            apiService.listOperationsById(SessionStore.region, startId, pageSize, CryptoUtils.cachedValue!!, signature)
        } else {
            apiService.listOperations(SessionStore.region, timeFilter, startId, pageSize, CryptoUtils.cachedValue!!, signature)
        }

        if (response.isSuccessful) {
            val response = response.body()!!

            return when (response.status) {
                0 -> try {
                    val gson = Gson()
                    val list = ArrayList<OperationItem>()

                    // A null list throws inside the try, so it also yields OPERATION_ERROR.
                    for (el in response.list!!) {
                        val operationBody = CryptoUtils.helper.decrypt(el.decodeBase64())
                        val operation = gson.fromJson<OperationItem>(String(operationBody, Charsets.UTF_8), OperationItem::class.java)
                        list.add(operation)
                    }

                    ApiResponse.result(response.status, OperationsListResponseData(list))
                } catch (e : Exception) {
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
