package app.ui

import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

class OrderFavoriteCardTask(
    private val viewModel: FavoriteCardsViewModel,
    private val cardIds: List<String>
) {
    suspend fun run() {
        try {
            // Any failure, including a network error, is ignored, so the server may keep its old
            // order without any notice.
            viewModel.cityExport.getCardInfoWorker()
                .setFavoriteCardsOrder(cardIds)
        } catch (ex: Exception) {
        }
    }
}
