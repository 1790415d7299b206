/*
 * Reacts to LiveData changes on the card-number screen, with one observer instance per source and
 * the constructor's kind choosing how the untyped value is cast and used. Most branches pass
 * results to the host's shared card info view model or to the parent TransportCardFragment:
 * errors, loading start and end, sector data, and check results, which also open the balance
 * screen. Other branches show or hide host views. The fallback branch rebuilds the favorite card
 * list, inflating one item view for each card. Casts are unchecked, so each instance must observe
 * a source whose values match its kind.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.ColorUtils
import app.prefs.Logging
import app.ui2.TransportCardFragment
import com.google.android.material.snackbar.a_2
import repository.CardWorker
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import java.util.regex.Pattern

// One observer type for all card-number screen LiveData; kind selects which value is handled.
class TransportCardObserver(
    private val host: CardNumberFragment,
    private val kind: Int,
) : Observer<Any?> {

    /**
     * Casts to non-nullable types (kinds 2, 4, 5, 11, 12 and 13) throw if the value is null or of
     * another type. Every kind number outside 0 to 13 falls to the favorites branch at the end.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                // isLoading becomes true only when the list has at least one element; a null or
                // empty list sets it to false.
                val recharges = value as List<*>?
                host.sharedCardInfoViewModel.isLoading = !(recharges == null || recharges.isEmpty())
            }
            1 -> {
                val purchases = value as List<*>?
                host.sharedCardInfoViewModel.isLoading = !(purchases == null || purchases.isEmpty())
            }
            2 -> {
                val error = value as ViewModelException
                // requireParentFragment throws when the host has no parent, and the cast throws if
                // the parent is not a TransportCardFragment.
                val fragment = host.requireParentFragment() as TransportCardFragment
                fragment.handleError(error.exception)
            }
            3 -> {
                // Unlike kind 2, a null error here is skipped instead of failing the cast.
                val error = value as ViewModelException?
                if (error != null) {
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.handleError(error.exception)
                }
            }
            4 -> {
                val loading = value as Boolean
                if (loading) {
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.handleLoadingStart(false)
                } else {
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.handleLoadingEnd()
                    // pendingCheck is cleared only when loading ends, not when it starts.
                    host.pendingCheck = false
                }
            }
            5 -> {
                val loading = value as Boolean
                if (loading) {
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.handleLoadingStart(false)
                } else {
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.handleLoadingEnd()
                    host.pendingCheck = false
                }
            }
            6 -> {
                // A null or empty map leaves the previously stored sectorInfos in place.
                val map = value as HashMap<Int, SectorOperationInfo>?
                if (!map.isNullOrEmpty()) {
                    host.sharedCardInfoViewModel.sectorInfos = map
                }
            }
            7 -> {
                val map = value as HashMap<Int, SectorOperationInfo>?
                if (!map.isNullOrEmpty()) {
                    host.sharedCardInfoViewModel.sectorInfos = map
                }
            }
            8 -> {
                val map = value as HashMap<Int, CardCheckResult>?
                if (!map.isNullOrEmpty()) {
                    // Results are matched against the current favorites, or an empty list if the
                    // favorites LiveData has no value yet; navigation happens only for a non-empty
                    // result map.
                    host.sharedCardInfoViewModel.applyCheckResults(
                        map,
                        host.favoriteCardsViewModel.cards.value ?: emptyList()
                    )
                    Logging.log("NFC_CARD", "GO TO BALANCE", false)
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.goToCardBalanceFragment(false)
                }
            }
            9 -> {
                val map = value as HashMap<Int, CardCheckResult>?
                if (!map.isNullOrEmpty()) {
                    host.sharedCardInfoViewModel.applyCheckResults(
                        map,
                        host.favoriteCardsViewModel.cards.value ?: emptyList()
                    )
                    try {
                        // The virtual card id is looked up from the first entry's card number. A
                        // null id makes the !! throw, and the outer catch then skips both
                        // setVirtualId and applyVisualInfo while navigation still goes ahead.
                        val id =
                            host.virtualCardViewModel.findCardIdByNumber(map.entries.first().value.state.number)
                        host.sharedCardInfoViewModel.setVirtualId(id!!)
                        host.sharedCardInfoViewModel.applyVisualInfo(
                            try {
                                var visualInfo =
                                  host.virtualCardViewModel.cardVisualInfos.getValue()?.get(id)
                                        ?: VirtualCardVisualInfo("", 0)
                                // With no stored name, the name comes from the card's profile,
                                // found through its status id, and the stored color is kept; any
                                // missing link gives an empty name.
                                if (visualInfo.name.isNullOrEmpty()) {
                                    val statusId =
                                        host.virtualCardViewModel.cardNumbersToStatus.getValue()?.get(
                                            id
                                        )
                                    visualInfo = VirtualCardVisualInfo(
                                        host.virtualCardViewModel.cardProfilesById.getValue()
                                            ?.get(statusId)?.name
                                            ?: "",
                                        visualInfo.color
                                    )
                                }
                                visualInfo
                            } catch (ex: Exception) {
                                // Any failure while resolving visual info still reaches
                                // applyVisualInfo, with an empty name and color 0.
                                VirtualCardVisualInfo("", 0)
                            },
                            host.requireContext()
                        )
                    } catch (ex: Exception) {}
                    Logging.log("NFC_CARD", "GO TO BALANCE", false)
                    val fragment = host.requireParentFragment() as TransportCardFragment
                    fragment.goToCardBalanceFragment(false)
                }
            }
            10 -> {
                // A null worker is ignored, so the shared view model keeps its current state and
                // callback.
                val worker = value as CardWorker?
                if (worker != null) {
                    // Reset comes before the callback is set so state from a previous worker is not mixed
                    // with the new one.
                    host.sharedCardInfoViewModel.reset()
                    host.sharedCardInfoViewModel.callback = worker
                }
            }
            11 -> {
                val visible = value as Boolean
                // Hidden here means INVISIBLE, which keeps the layout space, while kind 12 uses
                // GONE and gives it up.
                host.imageAction.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
            12 -> {
                val visible = value as Boolean
                host.imageBalance.visibility = if (visible) View.VISIBLE else View.GONE
                host.buttonBalanceFrame.visibility = if (visible) View.VISIBLE else View.GONE
            }
            13 -> {
                val loading = value as Boolean
                if (loading) {
                    host.loadIndicator.visibility = View.VISIBLE
                } else {
                    host.loadIndicator.visibility = View.GONE
                }
            }
            else -> {
                val result = value as List<FavoriteCardItem>?
                host.sharedCardInfoViewModel.updateFavoriteInfo(result ?: emptyList())
                // updateFavoriteInfo gets an empty list for null, but the !! here then throws, so
                // the view list is never rebuilt from a null value.
                host.favoriteCards = result!!
                // Old item views are removed first so the list is rebuilt, not appended to.
                host.favoriteList.removeAllViews()
                for (card in host.favoriteCards) {
                    val itemView = (host.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                        R.layout.favorite_card_item,
                        null
                    )
                    val colorFrame = itemView.findViewById<FrameLayout>(R.id.cardColor)
                    val numberText = itemView.findViewById<TextView>(R.id.cardNumber) as TextView
                    val numberOnlyText = itemView.findViewById<TextView>(R.id.cardNumberOnly) as TextView
                    val nameText = itemView.findViewById<TextView>(R.id.cardName) as TextView
                    // The pattern matches each run of three characters and puts a space after it,
                    // so "1234567" becomes "123 456 7".
                    numberText.text = Pattern.compile("...").matcher(card.number).replaceAll("$0 ")
                    numberOnlyText.text = Pattern.compile("...").matcher(card.number).replaceAll("$0 ")
                    nameText.text =
                        try {
                            // Names longer than 20 characters are cut to their first 20; a null
                            // name throws on the !! and the catch shows an empty string.
                            if (card.name!!.length > 20) card.name!!.take(20) else card.name
                        } catch (ex: Exception) {
                            ""
                        }
                    // A null or empty name shows only the number-only view; otherwise the number
                    // and name views are shown together.
                    if (card.name.isNullOrEmpty()) {
                        numberText.visibility = View.INVISIBLE
                        nameText.visibility = View.INVISIBLE
                        numberOnlyText.visibility = View.VISIBLE
                    } else {
                        numberText.visibility = View.VISIBLE
                        nameText.visibility = View.VISIBLE
                        numberOnlyText.visibility = View.INVISIBLE
                    }
                    if (host.activity != null) {
                        // The rounded color background is set only while the host is attached to
                        // an activity.
                        colorFrame.background = ColorUtils.createRoundedFavoriteColorDrawable(card.color)
                    }
                    itemView.setOnClickListener(a_2(20, host, card))
                    itemView.setOnLongClickListener(FavoriteCardLongClickListener(host, card))
                    host.favoriteList.addView(itemView)
                }
                try {
                    // After the rebuild the scroll view returns to the top and the card body takes
                    // focus; any failure here is ignored.
                    host.scrollView.fullScroll(View.FOCUS_UP)
                    host.cardBody.requestFocus()
                } catch (ex: Exception) {}
            }
        }
    }
}
