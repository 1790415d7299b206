/*
 * Routes LiveData updates from the card screens to the virtual card fragment, its view models and
 * the parent TransportCardFragment, and styles the tabs of the card pager. Each instance is built
 * with a fixed integer kind, and onChanged uses that kind to choose which branch handles every
 * emitted value, so one instance is registered per observed stream. Most branches check the
 * value's type with a safe cast and return early on a mismatch. The branches share state on the
 * fragment, such as userScrolled, showRestoreWarning, warningState and the adapter. onConfigureTab
 * picks a tab background from the adapter's card id at that position.
 */
package app.ui

import android.content.Context
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.ui2.TransportCardFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import repository.CardWorker
import app.prefs.Logging
import app.prefs.SessionStore
import app.error.ViewModelException
import ru.cyvezo.transport.api.models.card.SectorOperationInfo

/**
 * Реагирует на загрузку данных карт и оживляет вкладки
 */
class CardTabController(
    val fragment: VirtualCardFragment2,
    val kind: Int
):
    Observer<Any?>,
    TabLayoutMediator.TabConfigurationStrategy
{
    // Looks up the parent on every call. requireParentFragment throws IllegalStateException when
    // there is no parent, and the cast throws ClassCastException when the parent is of another
    // type.
    private fun transportCard(): TransportCardFragment = fragment.requireParentFragment() as TransportCardFragment

    // Takes the first entry of the check-result map and returns the key of the first card whose
    // number equals that entry's state number. It returns null when cards is null or nothing
    // matches. With several results, HashMap order decides which one is used. first() throws on an
    // empty map, so callers must check for emptiness first. Example: a result numbered 123 and
    // cards {a: 123} return a.
    private fun matchKey(map: HashMap<Int, CardCheckResult>, cards: HashMap<String, CardListItem>?): String? =
        cards?.entries
            ?.find { it.value.number == (map.entries.first().value.state.number) }?.key

    // kind never changes after construction, so a given instance always runs the same branch.
    override fun onChanged(value: Any?) {
        when (this.kind) {
            1 -> {
                // This cast is not a safe cast, so a null or non-Boolean value throws here instead
                // of being skipped.
                if (value as Boolean) {
                    transportCard().handleLoadingStart(false)
                    transportCard().navigate()
                }
            }
            2 -> {
                value as? CardWorker?:return
                // The reset comes first, so the new callback and virtual id are not cleared by it.
                fragment.getCardInfoViewModel().reset()
                fragment.getCardInfoViewModel().callback = value
                fragment.getCardInfoViewModel().apply {
                    // The id is read from a preference group named after the current region group
                    // and region, and it falls back to an empty string when the key is absent.
                    setVirtualId(
                        App.state.context.getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(
                                SessionStore.regionGroup,
                                SessionStore.region
                            ), Context.MODE_PRIVATE
                        ).getString("virtual-card-selected", "")!!
                    )
                }
            }
            3 -> {
                // The cast only checks for HashMap, not its key and value types.
                value as?HashMap<Int, SectorOperationInfo>
                ?: return
                // An empty map keeps the previous sectorInfos instead of clearing them.
                if (value.isEmpty()) return
                fragment.getCardInfoViewModel().run {
                    sectorInfos = value
                }
            }
            4 -> {
                // A non-empty list sets loading to true and an empty list sets it to false. Null
                // or a non-list leaves it unchanged.
                fragment.run { getCardInfoViewModel().isLoading = (value as?List<*>)?.isNotEmpty()?:return }
            }
            5 -> {
                // True starts loading. False ends it only when the screen was not opened from
                // search or favorites and no activation number is pending.
                if (value as Boolean) {
                    transportCard().handleLoadingStart(false)
                } else {
                    if (fragment.isFromSearch || fragment.isFromFavorites) return
                    if (fragment.activateNumber.isNullOrEmpty()) {
                        transportCard().handleLoadingEnd()
                    }
                }
            }
            6 -> {
                value as?HashMap<Int, CardCheckResult>
                ?: return
                if (value.isEmpty()) return
                // Check results are applied first, with an empty favorites list when none are
                // loaded, and then the visual info is resolved for the matched card.
                fragment.run { getCardInfoViewModel().applyCheckResults(value, favoriteCardsViewModelRef.cards.value?: listOf()) }
                var info: VirtualCardVisualInfo = VirtualCardVisualInfo("", 0)
                try {
                    // The key comes from matchKey and may be null. A missing entry falls back to
                    // an empty name with color 0.
                    info = fragment.run { getVirtualCardViewModel().cardVisualInfos.value }?.get(
                        matchKey(value, fragment.run { getVirtualCardViewModel().cardsNumbersInfo.value })
                    )?: VirtualCardVisualInfo("", 0)
                    // With no stored name, the name is taken from the card's profile, found
                    // through its status id, and the color already found is kept.
                    if (info.name.isNullOrEmpty()) {
                        val profileId = fragment.run { getVirtualCardViewModel().cardNumbersToStatus.value }?.get(
                            matchKey(value, fragment.run { getVirtualCardViewModel().cardsNumbersInfo.value })
                        )
                        info = VirtualCardVisualInfo(
                            fragment.run { getVirtualCardViewModel().cardProfilesById.value }?.get(profileId)?.name?: "", info.color
                        )
                    }
                } catch (e: Exception) {
                    // Any failure during the lookup resets the info to an empty name with color 0,
                    // so the balance screen is still opened.
                    info = VirtualCardVisualInfo("", 0)
                }
                fragment.run {
                    getCardInfoViewModel().applyVisualInfo(
                        info,
                        requireContext()
                    )
                }
                Logging.logger.log("NFC_CARD", "GO TO BALANCE", false)
                transportCard().goToCardBalanceFragment(false)
            }
            8 -> {
                value as?Int
                ?: return
                try {
                    Logging.logger.log("CARD_ACTION", value.toString(), false)
                    // Input stays enabled for 0 and for the fragment's off, read and fail states.
                    // Any other value locks scrolling and the balance button. Example: a value
                    // equal to nfcReadState enables input, while an unlisted nonzero value
                    // disables it.
                    val disable = value != 0 && value != fragment.nfcOffState && value != fragment.nfcReadState && value != fragment.nfcFailState
                    if (disable) {
                        Logging.logger.log("CARD_ACTION", "DISABLE CLICK", false)
                        fragment.cardScroller.isUserInputEnabled = false
                        fragment.buttonBalance.isClickable = false
                    } else {
                        Logging.logger.log("CARD_ACTION", "ENABLE CLICK", false)
                        fragment.cardScroller.isUserInputEnabled = true
                        fragment.buttonBalance.isClickable = true
                    }
                } catch (e: Exception) { }
                // This runs outside the try, so the NFC state is applied even if updating the
                // views throws.
                fragment.applyNfcState(value)
            }
            7 -> {
                val operation = value as? CardIssueOperation
                ?: return
                Logging.logger.log("PAY ISSUE", "operation created", false)
                fragment.getIssueViewModel().run {
                    // The operation is stored before the issue screen is shown, so the screen can
                    // read it.
                    setIssueOperation(operation)
                }
                (fragment.requireActivity() as NewMainActivity).loadingStart()
                NewMainActivity.showVirtualCardIssue(fragment.requireActivity() as NewMainActivity)
            }
            9 -> {
                value as? ViewModelException
                ?: return
                transportCard().handleLoadingEnd()
                (fragment.requireActivity() as NewMainActivity).loadingEnd()
                // Unlike kind 10, this error path also clears the pending restore state.
                fragment.getVirtualCardViewModel().restoreState.value = null
                transportCard().handleError(value.exception)
            }
            10 -> {
                value as? ViewModelException
                ?: return
                transportCard().handleLoadingEnd()
                (fragment.requireActivity() as NewMainActivity).loadingEnd()
                transportCard().handleError(value.exception)
            }
            11 -> {
                value as? List<String>
                ?: return
                // The flag is updated for every list. The widgets below change only when the
                // current page is the new card and the list is non-empty.
                fragment.showRestoreWarning = value.isNotEmpty()
                try {
                    if (fragment.virtualCardAdapter.getCardId(fragment.cardScroller.currentItem) == "new") {
                        if (fragment.showRestoreWarning) {
                            fragment.warningContainer?.visibility = View.GONE
                            // State 2 marks the restore warning. The warning button is shown only
                            // when App.isFlagB is set.
                            fragment.warningState = 2
                            fragment.buttonBalance.run {
                                setBackgroundResource(R.drawable.bg_button)
                                text = fragment.getString(R.string.virtualCardRestoreButton)
                            }
                            fragment.buttonWarning.run {
                                setBackgroundResource(R.drawable.bg_button)
                                text = fragment.getString(R.string.virtualCardRestoreButton)
                                visibility = if (App.isFlagB) View.VISIBLE else View.GONE
                            }
                            fragment.warningMessageText.run {
                                text = fragment.getString(R.string.virtualCardRestoreButtonDescription)
                            }
                            Logging.logger.log("VIRTUAL_WARNING_UP", "4", false)
                            fragment.showWarningUp()
                        }
                    }
                }catch (e: Exception) { }
            }
            // Kinds 12 to 15 all rebuild the adapter from the virtual card view model, with empty
            // collections for missing values. Kind 12 takes the visual infos from the emitted
            // value instead, and a wrong type there is swallowed by the catch.
            12 -> {
                try {
                    // A pending activation number counts as a user scroll, so later automatic
                    // scrolling sees userScrolled as true.
                    if (!fragment.activateNumber.isNullOrEmpty()) {
                        fragment.userScrolled = true
                    }
                    fragment.virtualCardAdapter.updateData(
                        value as HashMap<String, VirtualCardVisualInfo>,
                        fragment.run { getVirtualCardViewModel().cardsNumbersInfo.value?: HashMap() },
                        fragment.run { getVirtualCardViewModel().cardFlags.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardInfoDetails.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardPhotos.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardColorsCache.value?: hashMapOf<Int, CardColor>() },
                        fragment.run { getVirtualCardViewModel().cardProfilesById.value?: hashMapOf<Int, CardProfile>() },
                        fragment.run { getVirtualCardViewModel().cardNumbersToStatus.value?: hashMapOf<String, Int>() },
                        fragment.run { getVirtualCardViewModel().cardsList.value?: listOf() },
                        fragment.run { getVirtualCardViewModel().activeCardsList.value?.isNotEmpty() == true }
                    )
                } catch (e: Exception) { }
            }
            13 -> {
                try {
                    if (!fragment.activateNumber.isNullOrEmpty()) {
                        fragment.userScrolled = true
                    }
                    fragment.virtualCardAdapter.updateData(
                        fragment.run { getVirtualCardViewModel().cardVisualInfos.value?: HashMap() },
                        fragment.run { getVirtualCardViewModel().cardsNumbersInfo.value?: HashMap() },
                        fragment.run { getVirtualCardViewModel().cardFlags.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardInfoDetails.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardPhotos.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardColorsCache.value?: hashMapOf<Int, CardColor>() },
                        fragment.run { getVirtualCardViewModel().cardProfilesById.value?: hashMapOf<Int, CardProfile>() },
                        fragment.run { getVirtualCardViewModel().cardNumbersToStatus.value?: hashMapOf<String, Int>() },
                        fragment.run { getVirtualCardViewModel().cardsList.value?: listOf() },
                        fragment.run { getVirtualCardViewModel().activeCardsList.value?.isNotEmpty() == true }
                    )
                } catch (e: Exception) { }
            }
            14 -> {
                try {
                    if (!fragment.activateNumber.isNullOrEmpty()) {
                        fragment.userScrolled = true
                    }
                    fragment.virtualCardAdapter.updateData(
                        fragment.run { getVirtualCardViewModel().cardVisualInfos.value?: HashMap() },
                        fragment.run { getVirtualCardViewModel().cardsNumbersInfo.value?: HashMap() },
                        fragment.run { getVirtualCardViewModel().cardFlags.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardInfoDetails.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardPhotos.value?: hashMapOf() },
                        fragment.run { getVirtualCardViewModel().cardColorsCache.value?: hashMapOf<Int, CardColor>() },
                        fragment.run { getVirtualCardViewModel().cardProfilesById.value?: hashMapOf<Int, CardProfile>() },
                        fragment.run { getVirtualCardViewModel().cardNumbersToStatus.value?: hashMapOf<String, Int>() },
                        fragment.run { getVirtualCardViewModel().cardsList.value?: listOf() },
                        fragment.run { getVirtualCardViewModel().activeCardsList.value?.isNotEmpty() == true }
                    )
                } catch (e: Exception) { }
            }
            15 -> {
                try {
                    if (!fragment.activateNumber.isNullOrEmpty()) {
                        fragment.userScrolled = true
                    }
                    // Same rebuild as 13 and 14, with the view model looked up once.
                    val viewModel = fragment.getVirtualCardViewModel()
                    fragment.virtualCardAdapter.updateData(
                        viewModel.cardVisualInfos.value?: HashMap(),
                        viewModel.cardsNumbersInfo.value?: HashMap(),
                        viewModel.cardFlags.value?: hashMapOf(),
                        viewModel.cardInfoDetails.value?: hashMapOf(),
                        viewModel.cardPhotos.value?: hashMapOf(),
                        viewModel.cardColorsCache.value?: hashMapOf(),
                        viewModel.cardProfilesById.value?: hashMapOf(),
                        viewModel.cardNumbersToStatus.value?: hashMapOf(),
                        viewModel.cardsList.value?: listOf(),
                        viewModel.activeCardsList.value?.isNotEmpty() == true
                    )
                } catch (e: Exception) { }
            }
            else -> {
                // Handles every other kind, including 0 and anything above 15. Null is ignored,
                // and true launches the scroll coroutine in the fragment's lifecycleScope, which
                // is cancelled when the fragment is destroyed.
                value?.also {
                    if (value as Boolean) {
                        fragment.lifecycleScope.launch { cardScrollCoroutine(fragment) }
                    }
                }
            }
        }
    }

    // TabLayoutMediator calls this for each position when the tabs are attached or rebuilt.
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val cardFragment = fragment
        Logging.logger.log("TAB", position.toString(), false)
        try {
            // The new card placeholder gets its own selector. Any other id uses the standard one.
            if (cardFragment.virtualCardAdapter.getCardId(position) == "new")
                tab.view.setBackgroundResource(R.drawable.banner_circle_new_selector)
            else
                tab.view.setBackgroundResource(R.drawable.banner_circle_selector)
        }catch (e: Exception) {
            // If the adapter lookup throws, for example for a position it does not have, the
            // standard selector is used.
            tab.view.setBackgroundResource(R.drawable.banner_circle_selector)
        }
    }
}
