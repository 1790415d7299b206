/*
 * Contract for fetching the FAQ list, returned wrapped in ApiResponse.
 */
package faq

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData

interface FaqListRequest {
    suspend fun execute(): ApiResponse<FaqListResponseData>
}
