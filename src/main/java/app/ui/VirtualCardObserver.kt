/*
 * Routes LiveData emissions into HomeFragment's views, with one class serving many streams: the
 * kind given at construction picks the branch, and value is cast to the type that branch expects.
 * Several kinds rebuild the whole virtual card carousel by reading every card LiveData from
 * virtualCardViewModel and passing them to the adapter together. Other kinds toggle the operation
 * message, report errors, lock the card scroller for some navigation items, show a restore prompt,
 * track news and banner loading, or start a card issue. Exceptions from the card rebuilds and the
 * scroller toggle are swallowed, so the views keep their previous state.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import android.view.View

/**
 * owner supplies the views, view models and fragment manager. kind must match the LiveData the
 * instance observes, because a mismatched value type throws ClassCastException from the cast at
 * the top of the branch, outside any try.
 */
class VirtualCardObserver(
    val owner: HomeFragment,
    val kind: Int
) : Observer<Any?> {

    /**
     * Runs once per emission. Each branch reads the rest of its data fresh from owner at that
     * moment.
     */
    override fun onChanged(value: Any?) {
        when (kind) {
            // Expects a non-null Boolean. A null value makes the cast throw.
            0 -> {
                val b = value as Boolean
                if (b) {
                    owner.operationMessageFrame.visibility = View.VISIBLE
                } else {
                    owner.operationMessageFrame.visibility = View.GONE
                }
            }
            1 -> {
                // Every LiveData read below falls back to an empty map or list, so updateCards
                // gets no null collections even before the view model has loaded.
                val l = value as List<*>?
                try {
                    val adapter = owner.virtualCardAdapter
                    val map1 = owner.virtualCardViewModel.cardVisualInfos.getValue() ?: HashMap<String, VirtualCardVisualInfo>()
                    val map2 = owner.virtualCardViewModel.cardsNumbersInfo.getValue() ?: HashMap<String, CardListItem>()
                    val map3 = owner.virtualCardViewModel.cardExpDateStatuses.getValue() ?: HashMap<String, VirtualCardExpDateStatus>()
                    val map4 = owner.virtualCardViewModel.cardFlags.getValue() ?: HashMap<String, Boolean>()
                    val list2 = owner.virtualCardViewModel.cardsList.getValue() ?: emptyList<CardListItem>()
                    val map5 = owner.virtualCardViewModel.cardInfoDetails.getValue() ?: HashMap<String, PCardInfoDetail>()
                    val map6 = owner.virtualCardViewModel.cardColorsCache.getValue() ?: HashMap<Int, CardColor>()
                    val map7 = owner.virtualCardViewModel.cardProfilesById.getValue() ?: HashMap<Int, CardProfile>()
                    val map8 = owner.virtualCardViewModel.cardStatusCodes.getValue() ?: HashMap<String, Int>()
                    // The final argument is true only when pendingCardIds holds a non-empty set.
                    // For example, null gives true xor true = false, an empty set gives false, and
                    // {"42"} gives false xor true = true.
                    val set = owner.virtualCardViewModel.pendingCardIds.getValue()
                    adapter.updateCards(
                        map1,
                        map2,
                        map3,
                        map4,
                        map5,
                        map6,
                        map7,
                        map8,
                        list2,
                        (if (set != null) set.isEmpty() else true) xor true
                    )
                } catch (ignored: Exception) {
                }
            }
            2 -> {
                // The emitted map takes the place of cardVisualInfos, which is the only argument
                // not re-read from the view model here. The unchecked cast throws on null before
                // the try.
                val map = value as HashMap<String, VirtualCardVisualInfo>
                try {
                    val adapter = owner.virtualCardAdapter
                    val map1 = owner.virtualCardViewModel.cardsNumbersInfo.getValue() ?: HashMap<String, CardListItem>()
                    val map2 = owner.virtualCardViewModel.cardExpDateStatuses.getValue() ?: HashMap<String, VirtualCardExpDateStatus>()
                    val map3 = owner.virtualCardViewModel.cardFlags.getValue() ?: HashMap<String, Boolean>()
                    val list = owner.virtualCardViewModel.cardsList.getValue() ?: emptyList<CardListItem>()
                    val map4 = owner.virtualCardViewModel.cardInfoDetails.getValue() ?: HashMap<String, PCardInfoDetail>()
                    val map5 = owner.virtualCardViewModel.cardColorsCache.getValue() ?: HashMap<Int, CardColor>()
                    val map6 = owner.virtualCardViewModel.cardProfilesById.getValue() ?: HashMap<Int, CardProfile>()
                    val map7 = owner.virtualCardViewModel.cardStatusCodes.getValue() ?: HashMap<String, Int>()
                    val set = owner.virtualCardViewModel.pendingCardIds.getValue()
                    adapter.updateCards(
                        map,
                        map1,
                        map2,
                        map3,
                        map4,
                        map5,
                        map6,
                        map7,
                        list,
                        (if (set != null) set.isEmpty() else true) xor true
                    )
                } catch (ignored: Exception) {
                }
            }
            3 -> {
                // Only a non-null error is handled. The loading indicator is stopped first, so the
                // failure is never shown while loading still appears active.
                val s = value as ViewModelException?
                if (s != null) {
                    (owner.requireActivity() as NewMainActivity).loadingEnd()
                    // The event is cleared before it is reported. When this observer is the one
                    // attached to errorEvent, the reset re-enters onChanged with null, which the
                    // check above skips, so one error is reported once.
                    owner.virtualCardViewModel.errorEvent.setValue(null)
                    (owner.requireActivity() as NewMainActivity).onLoadFailure(s.exception)
                }
            }
            4 -> {
                // The value is a selected item id. 0, cardItemId, homeItemId and profileItemId
                // leave swiping enabled, and any other id disables it. For example, an id equal to
                // profileItemId logs ENABLE CLICK.
                val i = value as Int?
                if (i != null) {
                    try {
                        val iValueOf = i.toString()
                        Logging.log("CARD_ACTION", iValueOf, false)
                        val activity = owner.requireActivity() as NewMainActivity
                        if (i != 0 && i != activity.cardItemId && i != activity.homeItemId && i != activity.profileItemId) {
                            Logging.log("CARD_ACTION", "DISABLE CLICK", false)
                            owner.virtualCardScroller.setUserInputEnabled(false)
                            // The early return keeps the enable call below from undoing the
                            // disable.
                            return
                        }
                        Logging.log("CARD_ACTION", "ENABLE CLICK", false)
                        owner.virtualCardScroller.setUserInputEnabled(true)
                    } catch (ignored: Exception) {
                    }
                }
            }
            5 -> {
                // The prompt logic runs only for a non-empty list, and only when hasNfcMode2
                // reports true.
                val list2 = value as List<*>?
                if (list2 != null && !list2.isEmpty()) {
                    if (FeatureFlags.hasNfcMode2()) {
                        val regionalVCardGroupName =
                            SettingsKeys.getRegionalVCardGroupName(
                                SessionStore.regionGroup,
                                SessionStore.region
                            )
                        val context = App.getContext()
                        // The flag lives in private preferences named per region group and region,
                        // so each region decides on its own whether the prompt has already been
                        // dealt with.
                        if (!context
                                .getSharedPreferences(regionalVCardGroupName, 0)
                                .getBoolean("virtual-card-show-restore", false)
                        ) {
                            val regionalVCardGroupName2 =
                                SettingsKeys.getRegionalVCardGroupName(
                                    SessionStore.regionGroup,
                                    SessionStore.region
                                )
                            val ussStringSetting =
                                Settings.getString(regionalVCardGroupName2, "virtual-card-user-set", null)
                            // Kotlin's split always returns at least one element for a non-null
                            // string, so strSplit is empty only when no user-set value is stored.
                            // A stored "" yields [""] and counts as present.
                            val strSplit = ussStringSetting?.split("|") ?: emptyList<String>()
                            if (strSplit.isEmpty()) {
                                // Showing the sheet does not set the flag, so every later
                                // non-empty emission checks again and can show it again.
                                owner.secondaryBannerSheet.show(
                                    owner.mFragmentManager,
                                    "VirtualCardRestoreBottomSheetMainMessageFragment"
                                )
                            } else {
                                val regionalVCardGroupName3 =
                                    SettingsKeys.getRegionalVCardGroupName(
                                        SessionStore.regionGroup,
                                        SessionStore.region
                                    )
                                val context2 = App.getContext()
                                val sharedPreferencesEdit =
                                    context2
                                        .getSharedPreferences(regionalVCardGroupName3, 0)
                                        .edit()
                                // Once a stored user-set value is found, the flag is set, and the
                                // branch above is skipped for this region from then on.
                                sharedPreferencesEdit.putBoolean("virtual-card-show-restore", true)
                                // commit writes synchronously, so the next emission already reads
                                // the updated flag.
                                sharedPreferencesEdit.commit()
                            }
                        }
                    }
                }
            }
            6 -> {
                // A null value is passed to setText as is.
                val str = value as String?
                owner.operationMessageText.setText(str)
            }
            7 -> {
                // Content refreshes and loading ends only when both this flag and
                // newsViewModel2.loading are false or unset. For example, false here with news
                // loading null refreshes, while false here with news loading true calls
                // loadingStart.
                val b2 = value as Boolean
                if (!b2 && owner.newsViewModel2.loading.getValue() != true) {
                    owner.updateNewsScroller()
                    owner.updateBanners()
                    (owner.getActivity() as NewMainActivity).loadingEnd()
                } else {
                    (owner.getActivity() as NewMainActivity).loadingStart()
                }
            }
            8 -> {
                // This branch pairs with kind 7, checking bannersViewModel.loading instead, so
                // whichever stream finishes last triggers the refresh.
                val b3 = value as Boolean
                if (!b3 && owner.bannersViewModel.loading.getValue() != true) {
                    owner.updateNewsScroller()
                    owner.updateBanners()
                    (owner.getActivity() as NewMainActivity).loadingEnd()
                } else {
                    (owner.getActivity() as NewMainActivity).loadingStart()
                }
            }
            9 -> {
                val cardIssueOperation = value as CardIssueOperation?
                if (cardIssueOperation != null) {
                    // The operation is stored in the shared view model before either screen is
                    // opened, so it is already set when navigation starts.
                    owner.sharedIssueViewModel.issueOperation.setValue(cardIssueOperation)
                    (owner.requireActivity() as NewMainActivity).loadingStart()
                    // With at least one virtual card on the phone, the issue screen opens
                    // directly; otherwise the card tab opens.
                    if (owner.virtualCardViewModel.hasVirtualCards()) {
                        NewMainActivity.showVirtualCardIssue(owner.requireActivity() as NewMainActivity)
                    } else {
                        NewMainActivity.openCardTab(
                            null,
                            null,
                            owner.requireActivity() as NewMainActivity,
                            false
                        )
                    }
                }
            }
            10 -> {
                // The cast requires a non-null HashMap, and its contents are not passed on. The
                // adapter is rebuilt from the view model's current values, exactly as for kind 1.
                val map9 = value as HashMap<*, *>
                try {
                    val adapter2 = owner.virtualCardAdapter
                    val map10 = owner.virtualCardViewModel.cardVisualInfos.getValue() ?: HashMap<String, VirtualCardVisualInfo>()
                    val map11 = owner.virtualCardViewModel.cardsNumbersInfo.getValue() ?: HashMap<String, CardListItem>()
                    val map12 = owner.virtualCardViewModel.cardExpDateStatuses.getValue() ?: HashMap<String, VirtualCardExpDateStatus>()
                    val map13 = owner.virtualCardViewModel.cardFlags.getValue() ?: HashMap<String, Boolean>()
                    val list3 = owner.virtualCardViewModel.cardsList.getValue() ?: emptyList<CardListItem>()
                    val map14 = owner.virtualCardViewModel.cardInfoDetails.getValue() ?: HashMap<String, PCardInfoDetail>()
                    val map15 = owner.virtualCardViewModel.cardColorsCache.getValue() ?: HashMap<Int, CardColor>()
                    val map16 = owner.virtualCardViewModel.cardProfilesById.getValue() ?: HashMap<Int, CardProfile>()
                    val map17 = owner.virtualCardViewModel.cardStatusCodes.getValue() ?: HashMap<String, Int>()
                    val set2 = owner.virtualCardViewModel.pendingCardIds.getValue()
                    adapter2.updateCards(
                        map10,
                        map11,
                        map12,
                        map13,
                        map14,
                        map15,
                        map16,
                        map17,
                        list3,
                        (if (set2 != null) set2.isEmpty() else true) xor true
                    )
                } catch (ignored: Exception) {
                }
            }
            else -> {
                // Every kind not matched above lands here and behaves like kind 10. Any value that
                // is not a HashMap, including null, throws at this cast.
                val map18 = value as HashMap<*, *>
                try {
                    val adapter2 = owner.virtualCardAdapter
                    val map10 = owner.virtualCardViewModel.cardVisualInfos.getValue() ?: HashMap<String, VirtualCardVisualInfo>()
                    val map11 = owner.virtualCardViewModel.cardsNumbersInfo.getValue() ?: HashMap<String, CardListItem>()
                    val map12 = owner.virtualCardViewModel.cardExpDateStatuses.getValue() ?: HashMap<String, VirtualCardExpDateStatus>()
                    val map13 = owner.virtualCardViewModel.cardFlags.getValue() ?: HashMap<String, Boolean>()
                    val list3 = owner.virtualCardViewModel.cardsList.getValue() ?: emptyList<CardListItem>()
                    val map14 = owner.virtualCardViewModel.cardInfoDetails.getValue() ?: HashMap<String, PCardInfoDetail>()
                    val map15 = owner.virtualCardViewModel.cardColorsCache.getValue() ?: HashMap<Int, CardColor>()
                    val map16 = owner.virtualCardViewModel.cardProfilesById.getValue() ?: HashMap<Int, CardProfile>()
                    val map17 = owner.virtualCardViewModel.cardStatusCodes.getValue() ?: HashMap<String, Int>()
                    val set2 = owner.virtualCardViewModel.pendingCardIds.getValue()
                    // A failure anywhere in the rebuild is swallowed, and the adapter keeps the
                    // cards from its last successful update.
                    adapter2.updateCards(
                        map10,
                        map11,
                        map12,
                        map13,
                        map14,
                        map15,
                        map16,
                        map17,
                        list3,
                        (if (set2 != null) set2.isEmpty() else true) xor true
                    )
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
