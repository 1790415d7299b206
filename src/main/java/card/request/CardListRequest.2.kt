package card.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardListResponseData

interface CardListRequest {
    suspend fun execute(): ApiResponse<CardListResponseData?>
}
