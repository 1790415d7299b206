/*
 * Saves a favorite card's number, color and name through the card info worker, then asks the view
 * model to reload the favorites list without its flag. Loading is set and the error cleared before
 * the call.
 */
package app.ui

import app.coroutines.CoroutineUtils
import app.error.ViewModelException
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

class FavoriteCardEditCoroutine(
    private val viewModel: FavoriteCardsViewModel,
    private val favoriteCard: FavoriteCardItem
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            viewModel.loading.value = true
            viewModel.error.value = null
            viewModel.cityExport.getCardInfoWorker().editFavoriteCard(
                favoriteCard.number,
                favoriteCard.color,
                favoriteCard.name
            )
            viewModel.updateFavoriteCardsList(false)
        } catch (e: Exception) {
            // Failures update the view model only while CoroutineUtils.isActive accepts the
            // caller's context.
            if (CoroutineUtils.isActive(scope.coroutineContext)) {
                viewModel.loading.value = false
                viewModel.error.value = ViewModelException(e, false)
                // Resetting to null right after publishing leaves no stale exception held for
                // later readers.
                viewModel.error.value = null
            }
        }
    }
}
