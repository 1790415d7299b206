/*
 * Declares a parameterless suspending request returning the offer data in an ApiResponse.
 */
package info

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.OfferResponseData

interface OfferRequest {
    /**
     * Оферта
     * @return \ApiResponse<\OfferResponseData>
     */
    suspend fun execute(): ApiResponse<OfferResponseData>
}
