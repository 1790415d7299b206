package app.ui

import android.content.Context
import android.view.View
import androidx.lifecycle.Observer
import repository.CardWorker
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui2.VirtualCardIssueFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

// One observer class for several live data sources of the fragment; [position] selects the handler.
// Also colours the pager's tab indicators.
class PagerObserver(
    val fragment: NfcReadFragment,
    val position: Int
): Observer<Any?>, TabLayoutMediator.TabConfigurationStrategy {
    override fun onChanged(value: Any?) {
        when (position) {
            1 -> {
                // The cast does not allow null; true hides the loader and runs the full checks,
                // not just the version check.
                val included = value as Boolean
                if (included) {
                    (fragment.activity as FastPayActivity).hideLoading()
                    (fragment.activity as FastPayActivity).startCardsChecks()
                }
            }
            2 -> {
                val callback = value as CardWorker?
                if (callback != null) {
                    // The shared view model is reset before the new callback is set, so state from
                    // the previous card does not carry over.
                    fragment.sharedInfo.reset()
                    fragment.sharedInfo.callback = callback
                    // The selected virtual card id is read from preferences scoped to the current
                    // region group and region, so each region keeps its own selection.
                    val savedVirtualCardId = App.appContext().getSharedPreferences(
                        SettingsKeys.getRegionalVCardGroupName(
                            SessionStore.regionGroup,
                            SessionStore.region
                        ),
                        Context.MODE_PRIVATE
                    )
                        .getString("virtual-card-selected", "")
                    // getString is given a non-null default, so when nothing is saved this passes
                    // an empty string.
                    fragment.sharedInfo.setVirtualId(
                        savedVirtualCardId!!
                    )
                }
            }
            3 -> {
                val operations =
                    value as HashMap<Int, SectorOperationInfo>?
                if (operations != null && operations.isNotEmpty()) {
                    // Null or empty operation maps are ignored, so the last non-empty set stays in
                    // the view model.
                    fragment.sharedInfo.sectorInfos = operations
                }
            }
            4 -> {
                val errors = value as List<*>?
                if (errors != null) {
                    // An empty error list clears loading, and a non-empty one sets it.
                    fragment.sharedInfo.isLoading = errors.isNotEmpty()
                }
            }
            5 -> {
                val included = value as Boolean
                if (included) {
                    (fragment.activity as FastPayActivity).hideLoading()
                } else {
                    // When the value is false, the loader is hidden only when there is no shared
                    // card, the screen was not opened from favourites, and no card is being
                    // restored; in those cases other handlers finish the flow.
                    if ((!fragment.hasSharedCardArg) and !fragment.fromFavoritesArg) {
                        if (fragment.restoreCardIdArg.isNullOrEmpty()) (fragment.activity as FastPayActivity).hideLoading()
                    }
                }
            }
            6 -> {
                val cardStates = value as HashMap<Int, CardCheckResult>?
                if (!cardStates.isNullOrEmpty()) {
                    // Only a non-empty result map reaches here; the card number is always taken
                    // from the first entry, so with several entries the rest do not pick the
                    // visual info.
                    fragment.sharedInfo.applyCheckResults(cardStates, fragment.favorites.cards.value ?: emptyList())
                    fragment.sharedInfo.applyVisualInfo(
                        try {
                            Logging.log(
                                "CARD_VISUAL NUMBER",
                                cardStates.entries.first().value.state.number,
                                false
                            )
                            Logging.log(
                                "CARD_VISUAL NUMBER",
                                (fragment.vcardVM.cardVisualInfos.value)?.keys?.joinToString("|") ?: "NULL",
                                false
                            )
                            Logging.log(
                                "CARD_VISUAL NUMBER",
                                (fragment.vcardVM.cardVisualInfos.value)?.get(
                                    cardStates.entries.first().value.state.number
                                )?.name ?: "NULL",
                                false
                            )
                            // Visual info is found by matching the checked card number against the
                            // list items and using the matching key; when no item or no map is
                            // present, an empty name and colour 0 are used.
                            val visualInfo =
                                (fragment.vcardVM.cardVisualInfos.value)?.let { visualMap ->
                                    visualMap[(fragment.vcardVM.cardsNumbersInfo.value)?.entries?.find { it.value.number == cardStates.entries.first().value.state.number }?.key]
                                } ?: VirtualCardVisualInfo(
                                    name = "",
                                    color = 0
                                )
                            // When the visual info has no name, the name comes from the profile
                            // linked to the same list key, and the colour found above is kept.
                            // Example: name "" with colour 5 becomes the profile name with colour
                            // 5.
                            visualInfo.takeIf { !it.name.isNullOrEmpty() } ?: VirtualCardVisualInfo(
                                name = (fragment.vcardVM.cardProfilesById.value)
                                    ?.get((fragment.vcardVM.cardNumbersToStatus.value)?.get((fragment.vcardVM.cardsNumbersInfo.value)?.entries?.find { it.value.number == cardStates.entries.first().value.state.number }?.key))
                                    ?.name ?: "",
                                color = visualInfo.color
                            )
                        } catch (e: Exception) {
                            VirtualCardVisualInfo(
                                name = "",
                                color = 0
                            )
                        },
                        fragment.requireContext()
                    )
                    Logging.log("NFC_CARD", "GO TO BALANCE", false)
                    (fragment.activity as FastPayActivity).goToCardBalanceFragment(false)
                }
            }
            8 -> {
                val state = value as Int?
                if (state != null) {
                    try {
                        Logging.log(
                            "CARD_ACTION",
                            state.toString(),
                            false
                        )
                        // Paging and the balance button stay usable only in the idle, off, success
                        // and fail states; any other state locks them so the card cannot change
                        // mid-operation.
                        if ((state == 0) || (state == fragment.stateOff) || (state == fragment.stateSuccess) || (state == fragment.stateFail)) {
                            Logging.log(
                                "CARD_ACTION",
                                "ENABLE CLICK",
                                false
                            )
                            fragment.cardScroller.isUserInputEnabled = true
                            fragment.buttonBalance.isClickable = true
                        } else {
                            Logging.log(
                                "CARD_ACTION",
                                "DISABLE CLICK",
                                false
                            )
                            fragment.cardScroller.isUserInputEnabled = false
                            fragment.buttonBalance.isClickable = false
                        }
                    } catch (e: Exception) {
                        // NO OP
                    }
                    // Runs outside the try, so the fragment gets the new state even when logging
                    // or the view updates above throw.
                    fragment.updateNfcState(state)
                }
            }
            7 -> {
                val operation = value as CardIssueOperation?
                if (operation != null) {
                    Logging.log(
                        "PAY ISSUE",
                        "operation created",
                        false
                    )
                    fragment.issue.setIssueOperation(operation)
                    (fragment.requireActivity() as FastPayActivity).hideLoading()
                    (fragment.requireActivity() as FastPayActivity).apply {
                        Logging.log(
                            "PAY ISSUE",
                            "go to virt issue fragment",
                            false
                        )
                        // The main layout is hidden and other screens are reset before the issue
                        // fragment is put in, so only the new fragment shows in the content
                        // container.
                        this.blueBG.visibility = View.GONE
                        this.applyWindowTheme(null)
                        // A new issue fragment is created on every emitted operation and stored on
                        // the activity, replacing any earlier reference.
                        this.virtualCardIssueFragment = VirtualCardIssueFragment(null)
                        val transaction = this.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(
                            R.anim.fragment_transition_slide_in_top,
                            R.anim.fragment_transition_slide_in_bottom
                        )
                        transaction.replace(
                            R.id.content,
                            this.virtualCardIssueFragment!!,
                            "virtual_card_issue_fragment"
                        )
                        transaction.commit()
                    }
                }
            }
            9 -> {
                val error = value as ViewModelException?
                if (error != null) {
                    (fragment.activity as FastPayActivity).hideLoading()
                    (fragment.requireActivity() as FastPayActivity).hideLoading()
                    // The card error is set back to null after it is handled, so the same error is
                    // not shown again when the observer is attached anew.
                    fragment
                        .vcardVM
                        .restoreState
                        .setValue(null)
                    (fragment.activity as FastPayActivity).handleError(error.exception)
                }
            }
            10 -> {
                val error = value as ViewModelException?
                if (error != null) {
                    (fragment.activity as FastPayActivity).hideLoading()
                    (fragment.requireActivity() as FastPayActivity).hideLoading()
                    (fragment.activity as FastPayActivity).handleError(error.exception)
                }
            }
            11 -> {
                // This cast does not allow null, so a null value here throws before the restore
                // state is set.
                val included = value as List<*>
                fragment.restoreMode = included.isNotEmpty()
                try {
                    // The restore prompt changes the buttons only while the pager is on the "new"
                    // item; on other items only hasRestoreState is updated.
                    if (fragment.virtualCardAdapter.getCardId(fragment.cardScroller.currentItem) == "new") {
                        if (fragment.restoreMode) {
                            fragment.warningBox?.visibility = View.GONE
                            // Both the balance and warning buttons show the restore text; the
                            // warning button appears only when restore is enabled for the app.
                            fragment.warningCurrentState = 2
                            fragment.buttonBalance.setBackgroundResource(R.drawable.bg_button)
                            fragment.buttonBalance.text = fragment.getString(
                                R.string.virtualCardRestoreButton
                            )
                            fragment.buttonWarning.setBackgroundResource(R.drawable.bg_button)
                            fragment.buttonWarning.text = fragment.getString(
                                R.string.virtualCardRestoreButton
                            )
                            fragment.buttonWarning.visibility =
                                if (App.restoreButtonEnabled) View.VISIBLE else View.GONE
                            fragment.warningMessageText.text = fragment.getString(
                                R.string.virtualCardRestoreButtonDescription
                            )
                            fragment.slideWarningUp()
                        }
                    }
                } catch (e: Exception) {
                    // NO OP
                }
            }
            12 -> {
                val included = value as HashMap<String, VirtualCardVisualInfo>?
                try {
                    // While a card is being restored, haptic feedback is skipped for the data
                    // update that this triggers.
                    if (!fragment.restoreCardIdArg.isNullOrEmpty()) {
                        fragment.ignoreHapticFeedBack = true
                    }
                    Logging.log("VIR_POS", "NEW VISUAL", false)
                    // Uses the emitted visual info map, which must not be null; a null value
                    // throws inside the try and the update is dropped without notice.
                    fragment.virtualCardAdapter.updateData(
                        included!!,
                        fragment.vcardVM.cardsNumbersInfo.value ?: hashMapOf(),
                        fragment.vcardVM.cardFlags.value ?: hashMapOf(),
                        fragment.vcardVM.cardInfoDetails.value ?: hashMapOf(),
                        fragment.vcardVM.cardPhotos.value ?: hashMapOf(),
                        fragment.vcardVM.cardColorsCache.value ?: hashMapOf(),
                        fragment.vcardVM.cardProfilesById.value ?: hashMapOf(),
                        fragment.vcardVM.cardNumbersToStatus.value ?: hashMapOf(),
                        fragment.vcardVM.cardsList.value ?: emptyList(),
                        fragment.vcardVM.activeCardsList.value?.isNotEmpty() ?: false
                    )
                } catch (e: Exception) {
                    // NO OP
                }
            }
            13 -> {
                val included = value as HashMap<String, VirtualCardVisualInfo>?
                try {
                    if (!fragment.restoreCardIdArg.isNullOrEmpty()) {
                        fragment.ignoreHapticFeedBack = true
                    }
                    // The emitted value is not used; the adapter is rebuilt from the current
                    // values of every view-model source, with missing ones replaced by empty
                    // collections.
                    fragment.virtualCardAdapter.updateData(
                        fragment.vcardVM.cardVisualInfos.value ?: hashMapOf(),
                        fragment.vcardVM.cardsNumbersInfo.value ?: hashMapOf(),
                        fragment.vcardVM.cardFlags.value ?: hashMapOf(),
                        fragment.vcardVM.cardInfoDetails.value ?: hashMapOf(),
                        fragment.vcardVM.cardPhotos.value ?: hashMapOf(),
                        fragment.vcardVM.cardColorsCache.value ?: hashMapOf(),
                        fragment.vcardVM.cardProfilesById.value ?: hashMapOf(),
                        fragment.vcardVM.cardNumbersToStatus.value ?: hashMapOf(),
                        fragment.vcardVM.cardsList.value ?: emptyList(),
                        fragment.vcardVM.activeCardsList.value?.isNotEmpty() ?: false
                    )
                } catch (e: Exception) {
                    // NO OP
                }
            }
            14 -> {
                val included = value as HashMap<String, VirtualCardVisualInfo>?
                try {
                    if (!fragment.restoreCardIdArg.isNullOrEmpty()) {
                        fragment.ignoreHapticFeedBack = true
                    }
                    // Same full rebuild as above; any source changing leads to one complete
                    // adapter update.
                    fragment.virtualCardAdapter.updateData(
                        fragment.vcardVM.cardVisualInfos.value ?: hashMapOf(),
                        fragment.vcardVM.cardsNumbersInfo.value ?: hashMapOf(),
                        fragment.vcardVM.cardFlags.value ?: hashMapOf(),
                        fragment.vcardVM.cardInfoDetails.value ?: hashMapOf(),
                        fragment.vcardVM.cardPhotos.value ?: hashMapOf(),
                        fragment.vcardVM.cardColorsCache.value ?: hashMapOf(),
                        fragment.vcardVM.cardProfilesById.value ?: hashMapOf(),
                        fragment.vcardVM.cardNumbersToStatus.value ?: hashMapOf(),
                        fragment.vcardVM.cardsList.value ?: emptyList(),
                        fragment.vcardVM.activeCardsList.value?.isNotEmpty() ?: false
                    )
                } catch (e: Exception) {
                    // NO OP
                }
            }
            15 -> {
                val info = value as List<*>?
                try {
                    if (!fragment.restoreCardIdArg.isNullOrEmpty()) {
                        fragment.ignoreHapticFeedBack = true
                    }
                    // The list value is not used; this change only causes a full rebuild from the
                    // current view-model values.
                    fragment.virtualCardAdapter.updateData(
                        fragment.vcardVM.cardVisualInfos.value ?: hashMapOf(),
                        fragment.vcardVM.cardsNumbersInfo.value ?: hashMapOf(),
                        fragment.vcardVM.cardFlags.value ?: hashMapOf(),
                        fragment.vcardVM.cardInfoDetails.value ?: hashMapOf(),
                        fragment.vcardVM.cardPhotos.value ?: hashMapOf(),
                        fragment.vcardVM.cardColorsCache.value ?: hashMapOf(),
                        fragment.vcardVM.cardProfilesById.value ?: hashMapOf(),
                        fragment.vcardVM.cardNumbersToStatus.value ?: hashMapOf(),
                        fragment.vcardVM.cardsList.value ?: emptyList(),
                        fragment.vcardVM.activeCardsList.value?.isNotEmpty() ?: false
                    )
                } catch (e: Exception) {
                    // NO OP
                }
            }
            else -> {
                // Any position not listed above expects a non-null Boolean; true starts the tab
                // coroutine in the fragment's scope.
                val included = value as Boolean
                if (included) {
                    fragment.lifecycleScope.launch { virtualCardTabsCoroutine(fragment) }
                }
            }
        }
    }

    /**
     * Tabs are styled by the adapter key at their position: the "new" item gets its own indicator
     * and all others get the default one.
     */
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        Logging.log("TAB", position.toString(), false)
        try {
            if (fragment.virtualCardAdapter.getCardId(position) == "new") {
                tab.view.setBackgroundResource(R.drawable.banner_circle_new_selector)
            } else {
                tab.view.setBackgroundResource(R.drawable.banner_circle_selector)
            }
        } catch (e: Exception) {
            // If the key lookup fails, for example for a position outside the adapter, the default
            // indicator is used so tab setup does not stop.
            tab.view.setBackgroundResource(R.drawable.banner_circle_selector)
        }
    }
}
