package app.ui

import android.view.View
import androidx.lifecycle.Observer
import app.prefs.Logging
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import app.error.ViewModelException
import repository.CardOperationsApi
import java.util.HashMap
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo

// One observer class serves several LiveData sources; kind selects the branch.
internal class CardInfoObserver(
    private val owner: CardNfcFragment,
    private val kind: Int
) : Observer<Any?> {
    /**
     * Each branch casts value to the type its LiveData carries, so an observer built with the
     * wrong kind fails with ClassCastException on the first emission.
     */
    override fun onChanged(value: Any?) {
        when (this.kind) {
            0 -> {
                // A non-null cast: a null emission on this source throws instead of hiding the
                // container.
                val boolean = value as Boolean
                if (boolean) {
                    this.owner.operationMessageFrame.visibility = View.VISIBLE
                } else {
                    this.owner.operationMessageFrame.visibility = View.GONE
                }
            }
            1 -> {
                val string = value as String?
                this.owner.operationMessageText.text = string
            }
            2 -> {
                val exception = value as ViewModelException
                // requireParentFragment throws if the fragment is detached; the parent must be a
                // TransportCardFragment or the cast fails.
                val parentFragment = this.owner.requireParentFragment()
                val transportCardFragment = parentFragment as TransportCardFragment
                transportCardFragment.handleError(exception.exception)
            }
            3 -> {
                val cardModel = value as CardOperationsApi?
                this.owner.getSharedCardInfoViewModel().reset()
                val sharedCardInfoViewModel = this.owner.getSharedCardInfoViewModel()
                sharedCardInfoViewModel.cardRequest = cardModel
                sharedCardInfoViewModel.isLinked = cardModel != null
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val list = value as List<FavoriteCardItem>?
                this.owner.getSharedCardInfoViewModel().updateFavoriteInfo(list ?: emptyList())
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as HashMap<Int, SectorOperationInfo>? ?: return
                if (!map.isEmpty()) {
                    this.owner.getSharedCardInfoViewModel().sectorInfos = map
                }
            }
            6 -> {
                // Loading is true only while the list has at least one element; null and empty
                // both clear it.
                val mutableList3 = value as List<*>?
                this.owner.getSharedCardInfoViewModel().isLoading = !mutableList3.isNullOrEmpty()
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as HashMap<Int, CardCheckResult>? ?: return
                // Navigation to the balance screen happens only after a non-empty result, so an
                // empty map neither applies results nor leaves this screen.
                if (!map.isEmpty()) {
                    val sharedCardInfoViewModel = this.owner.getSharedCardInfoViewModel()
                    // Favourite cards may not have loaded yet; an empty list is passed instead of
                    // null.
                    val cards = this.owner.favoriteCardsViewModel.cards.value
                    sharedCardInfoViewModel.applyCheckResults(map, cards ?: emptyList())
                    Logging.log("NFC_CARD", "GO TO BALANCE", false)
                    val parentFragment2 = this.owner.requireParentFragment()
                    val transportCardFragment2 = parentFragment2 as TransportCardFragment
                    transportCardFragment2.goToCardBalanceFragment(false)
                }
            }
            8 -> {
                val integer = value as Int? ?: return
                this.owner.lastState = integer
            }
            else -> {
                // Every kind above 8 lands here and is treated as a state code; null is ignored.
                val integer = value as Int? ?: return
                this.owner.setState(integer)
            }
        }
    }
}
