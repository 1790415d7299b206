package app.ui

import app.error.ViewModelException
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import kotlin.coroutines.coroutineContext

class OrderFavoriteCardTask(
    private val viewModel: FavoriteCardsViewModel,
    private val cardIds: List<String>
) {
    suspend fun run() {
        try {
            // Any failure, including a network error, is reported through the list's error, since
            // the server then keeps its old order.
            viewModel.cityExport.getCardInfoWorker()
                .setFavoriteCardsOrder(cardIds)
        } catch (ex: Exception) {
            if (coroutineContext.isActive) {
                viewModel.error.value = ViewModelException(ex, false)
                viewModel.error.value = null
            }
        }
    }
}
