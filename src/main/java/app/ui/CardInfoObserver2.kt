/*
 * Forwards observed values into an AttachCardFragment, choosing an action by the fieldId fixed at
 * construction. Each branch casts value to its own expected type, so a value of the wrong type
 * throws. Card data and the loading flag go to the shared card view model; errors and the balance
 * navigation go to the parent TransportCardFragment; integer values set lastState or the screen
 * state.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.Logging
import app.ui2.TransportCardFragment
import repository.CardOperationsApi
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo

class CardInfoObserver2(val owner: AttachCardFragment, val fieldId: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (fieldId) {
            0 -> {
                val cardRequest = value as CardOperationsApi?
                owner.apply {

                    // Resetting first means a null request leaves a cleared model with isLinked
                    // false.
                    getSharedCardViewModel().reset()

                    getSharedCardViewModel().apply {
                        this.cardRequest = cardRequest
                        isLinked = cardRequest != null
                    }

                }
            }
            1 -> {
                val errorWrapper = value as ViewModelException
                owner.apply {

                    val parent = requireParentFragment() as TransportCardFragment

                    parent.handleError(errorWrapper.exception)

                }
            }
            2 -> {
                val sectorInfos = value as HashMap<Int, SectorOperationInfo>?
                owner.apply {

                    // Null or empty maps are skipped, so the previous sectorInfos stays in place.
                    if (sectorInfos?.isNotEmpty() == true) {
                        getSharedCardViewModel().sectorInfos = sectorInfos
                    }

                }
            }
            3 -> {
                val result = value as List<*>?
                owner.apply {

                    // A null or empty list gives false; a list with any element gives true.
                    getSharedCardViewModel().isLoading = result?.isNotEmpty() == true

                }
            }
            4 -> {
                val sectors = value as HashMap<Int, CardCheckResult>?
                owner.apply {

                    if (sectors?.isNotEmpty() == true) {

                        // The favourites list is read right after the refresh request, and a null
                        // value is replaced by an empty list.
                        favoriteCardsViewModel.updateFavoriteCardsList(false)

                        getSharedCardViewModel().applyCheckResults(
                            sectors,
                            favoriteCardsViewModel.cards.value ?: listOf()
                        )

                        Logging.log("NFC_CARD", "GO TO BALANCE", false)

                        val parent = requireParentFragment() as TransportCardFragment

                        parent.goToCardBalanceFragment(false)

                    }

                }
            }
            5 -> {
                owner.apply {

                    // A null value leaves lastState unchanged.
                    value?.let {
                        lastState = it as Int
                    }

                }
            }
            else -> {
                owner.apply {

                    // Every fieldId other than 0 to 5 lands here.
                    value?.let {
                        setState(it as Int)
                    }

                }
            }
        }
    }
}
