/*
 * Declares suspend lookups for one FAQ entry by id and for the FAQ list.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponseData
import ru.cyvezo.transport.api.models.faq.FaqResponseData

interface FaqHelper {
    suspend fun getFaq(faqId: Int): ApiResponse<FaqResponseData>
    suspend fun getFaqList(): ApiResponse<FaqListResponseData>
}
