/*
 * Declares one suspending call that issues a virtual card, with every input nullable.
 */
package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardIssueResponseData

interface CardIssueRequest {
    suspend fun issueCard(profile: String?, paymentType: Int?, amount: Int?, aid: String?, cardVersion: Int?): ApiResponse<CardIssueResponseData>
}
