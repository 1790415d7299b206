/*
 * Contract for fetching a single FAQ entry by its id.
 */
package faq

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqResponseData

interface FaqRequest {
    suspend fun execute(faqId: Int): ApiResponse<FaqResponseData>
}
