/*
 * Adds a favourite card through the card-info worker and refreshes the view model's card list,
 * tracking loading and error state around the call.
 */
package app.ui

import app.error.ViewModelException
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import kotlin.coroutines.coroutineContext

suspend fun addFavoriteCardCoroutine(cardsViewModel: FavoriteCardsViewModel, cardItem: FavoriteCardItem) {
    try {
        with (cardsViewModel) {
            loading.value = true
            error.value = null

            val api = cityExport.getCardInfoWorker()
            api.addFavoriteCard(cardItem.number, cardItem.color, cardItem.name)

            updateFavoriteCardsList(false)
        }
    } catch (ex: Exception) {
        with(cardsViewModel) {
            // A cancelled coroutine leaves the state untouched.
            if (coroutineContext.isActive) {
                loading.value = false

                // The error is published and then reset to null, so the stored state ends empty.
                error.value = ViewModelException(ex, false)
                error.value = null
            }
        }
    }
}
