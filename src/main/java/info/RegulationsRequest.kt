/*
 * Declares a parameterless suspending request returning the rules data wrapped in an ApiResponse.
 */
package info

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.RegulationsResponseData

interface RegulationsRequest {
    /**
     * Правила
     * @return \ApiResponse<\RegulationsResponseData>
     */
    suspend fun execute(): ApiResponse<RegulationsResponseData>
}
