package api.helpers

import app.prefs.SessionManager
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.operation.OperationResponseData
import ru.cyvezo.transport.api.models.operation.OperationsListResponseData
import transport.api.operation.OperationRequest
import transport.api.operation.OperationsListRequest

/**
 * Every call first ensures a session, then on status 6 with a stored user id logs in once more and
 * repeats the same request with the same arguments.
 */
class OperationsHelperImpl(
    private val sessionHelper: SessionHelper,
    private val operationRequest: OperationRequest,
    private val operationsListRequest: OperationsListRequest
) : OperationHelper {

    override suspend fun getOperation(operationId: Int): ApiResponse<OperationResponseData> {

        // A non-zero status means no usable session, so that status is returned as the result and
        // the request is never sent.
        val session = sessionHelper.ensureSession(true)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        val response = operationRequest.execute(operationId)
        // Status 6: the session is no longer valid, log in again and retry
        if (SessionManager.hasUserId() && response.status == 6) {
            val loginResult = sessionHelper.login()
            if (loginResult.status != 0) {
                return ApiResponse.result(loginResult.status)
            }
            // The retry is a recursive call with no counter, so if the server keeps answering 6
            // after each successful login, this keeps logging in and recursing.
            return getOperation(operationId)
        }
        return response
    }

    override suspend fun getOperationsList(
        operationsListId: Int,
        pageSize: Int
    ): ApiResponse<OperationsListResponseData> {

        val session = sessionHelper.ensureSession(true)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        // Passes null as the third argument; getFilteredOperationsList uses the same request with
        // a page index and an optional number instead.
        val response = operationsListRequest.execute(operationsListId, pageSize, null)
        // Status 6: the session is no longer valid, log in again and retry
        if (SessionManager.hasUserId() && response.status == 6) {
            val loginResult = sessionHelper.login()
            if (loginResult.status != 0) {
                return ApiResponse.result(loginResult.status)
            }
            return getOperationsList(operationsListId, pageSize)
        }
        return response
    }

    override suspend fun getFilteredOperationsList(
        pageSize: Int,
        pageIndex: Int,
        number: String
    ): ApiResponse<OperationsListResponseData> {
        val session = sessionHelper.ensureSession(true)
        if (session.status != 0) {
            return ApiResponse.result(session.status)
        }

        // The same request as in getOperationsList, here taking a page size, a page index and the
        // number, which may be null.
        val response = operationsListRequest.execute(pageSize, pageIndex, number)
        // Status 6: the session is no longer valid, log in again and retry
        if (SessionManager.hasUserId() && response.status == 6) {
            val loginResult = sessionHelper.login()
            if (loginResult.status != 0) {
                return ApiResponse.result(loginResult.status)
            }
            return getFilteredOperationsList(pageSize, pageIndex, number)
        }
        return response
    }
}
