/*
 * Reacts to LiveData emissions for a VirtualCardsListFragment and either triggers a card refresh
 * or rebuilds the card adapter. For the refresh flag, a true value launches refreshCards in the
 * fragment's lifecycle scope. For the other kinds it ends the parent ProfileFragment's loading
 * state, then filters the user card list. It pushes that list to the adapter along with the view
 * model's cached maps. The emitted value replaces only the visual info map, and only for kind 1.
 */
package app.ui

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.ui2.ProfileFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

class ProfileObserver(
    val owner: VirtualCardsListFragment,
    val kind: Int
) : Observer<Any?> {
    // kind 0 observes a refresh flag, 1 the visual info map, any other value the card list
    override fun onChanged(it: Any?) {
        val owner = owner
        when (kind) {
            0 -> if (it as Boolean) {
                owner.lifecycleScope.launch { owner.refreshCards() }
            }
            else -> {
                // Any exception in this block is swallowed, so a failed cast or a missing parent
                // fragment leaves the adapter unchanged.
                try {
                    if (owner.isEnabled) {
                        (owner.requireParentFragment()  as ProfileFragment).loadingEnd()
                    }
                    // Cards in cardsList count as removed: with user cards A, B, C and cardsList
                    // holding B, the adapter gets A and C as current and B as removed.
                    val removedCards: List<CardListItem> = owner.viewModelDelegate.cardsList.value ?: emptyList()
                    // Null LiveData values fall back to empty lists and maps, so an unloaded view
                    // model yields an empty adapter instead of an error.
                    val adapterCards = owner.viewModelDelegate.userCardsList.value ?: emptyList()
                    val cleanCardItems = adapterCards.filterNot { card ->
                        removedCards.any { it.number == card.number }
                    } as ArrayList<CardListItem>

                    when (kind) {
                        1 -> {
                            owner.adapter.updateCards(
                                it as HashMap<String, VirtualCardVisualInfo>,
                                owner.viewModelDelegate.cardsNumbersInfo.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardFlags.value ?: hashMapOf(),
                                cleanCardItems,
                                removedCards,
                                owner.viewModelDelegate.cardInfoDetails.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardColorsCache.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardProfilesById.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardStatusCodes.value ?: hashMapOf()
                            )
                        }
                        else -> {
                            // For kind 2 and above the emitted value is ignored and the visual
                            // info is read from the view model's current cardVisualInfos.
                            owner.adapter.updateCards(
                                owner.viewModelDelegate.cardVisualInfos.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardsNumbersInfo.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardFlags.value ?: hashMapOf(),
                                cleanCardItems,
                                removedCards,
                                owner.viewModelDelegate.cardInfoDetails.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardColorsCache.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardProfilesById.value ?: hashMapOf(),
                                owner.viewModelDelegate.cardStatusCodes.value ?: hashMapOf()
                            )
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
