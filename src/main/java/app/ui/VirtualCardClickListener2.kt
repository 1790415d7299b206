/*
 * Handles the clicks of the virtual card screen VirtualCardFragment2 and of the dialogs it shows,
 * with kind choosing the action. Kinds 1 and 2 open the current card: a card still marked for
 * activation goes to deletion, an active, unexpired card gets a balance request through the
 * virtual card view model, an expired one goes to reissue, and anything else opens the transport
 * card screen. Kinds 3 to 8 handle the battery, NFC payment and HCE settings prompts; kind 3
 * builds an HCE settings dialog whose buttons are new instances of this class with kinds 7 and 8.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import app.util.MessageDialog
import app.prefs.HceSupportHelper
import app.prefs.SessionStore
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.ps55.omka.R

class VirtualCardClickListener2(
    private val kind: Int,
    private val target: VirtualCardFragment2
) : View.OnClickListener {
    override fun onClick(view: View) {
        val fragment = target
        when (kind) {
            // Kind 0 only refreshes the visibility of the fragment's warning.
            0 -> fragment.updateWarningVisibility()
            1 -> {
                // The card info model is cleared first; only the branch that is not pending
                // activation sets a new virtual id on it.
                fragment.getCardInfoViewModel().reset()
                var cardMarker = fragment.virtualCardAdapter.getCardId(fragment.cardScroller.getCurrentItem())
                // Adapter ids that start with activate_ mark a card still pending activation; for
                // example, activate_1234 gives card number 1234 to showDeleteCard.
                if (cardMarker.startsWith("activate_")) {
                    val cardToDeleteMarker2 = fragment.virtualCardAdapter.getCardId(fragment.cardScroller.getCurrentItem())
                    val cardNumber = cardToDeleteMarker2.removePrefix("activate_")
                    fragment.showDeleteCard(cardNumber)
                } else {
                    val regionalVCardGroupName =
                        SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
                    // The selected card is the virtual-card-selected entry of the region's
                    // preference group, built from SessionStore regionGroup and region, not the
                    // adapter id; a missing entry yields an empty string.
                    val selectedCardNumber = App.state.context.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                        .getString("virtual-card-selected", "")!!
                    fragment.getCardInfoViewModel().setVirtualId(selectedCardNumber)
                    // Balance or reissue is reached only when the worker lists the card, its last
                    // status is 200 (the code isCardActivated treats as active) and the page shown
                    // is not the new-card page; otherwise openTransportCard runs.
                    if ((fragment.getVirtualCardViewModel().hasCard(selectedCardNumber) &&
                                fragment.getVirtualCardViewModel().getCardStatus(selectedCardNumber) == 200) && fragment
                            .virtualCardAdapter
                            .getCardId(fragment.cardScroller.getCurrentItem()) != "new"
                    ) {
                        if (fragment.getVirtualCardViewModel().getExpDateStatus(selectedCardNumber) == VirtualCardExpDateStatus.EXPIRED) {
                            val serialNumber = fragment.getVirtualCardViewModel().getCardNumber(selectedCardNumber)
                            val visualInfo = fragment.getVirtualCardViewModel().getVisualInfo(serialNumber)
                            // Missing LiveData values become empty maps; cardNumbersToStatus maps
                            // a vid to a profile id, which then keys cardProfilesById, so the
                            // profile passed on is null when either lookup misses.
                            val profiles = fragment.getVirtualCardViewModel().cardProfilesById.getValue() ?: HashMap()
                            val cardProfilesList = fragment.getVirtualCardViewModel().cardNumbersToStatus.getValue() ?: HashMap()
                            val profileKey = cardProfilesList[selectedCardNumber]
                            val profile = profiles[profileKey]
                            fragment.openIssueCard(serialNumber, visualInfo.name, visualInfo.color, profile)
                        } else {
                            // The cast requires TransportCardFragment as parent; its loading flag
                            // is cleared before the balance request starts.
                            val transportFragment = fragment.requireParentFragment() as TransportCardFragment
                            transportFragment.loading = false
                            val context = fragment.requireActivity()
                            fragment.getVirtualCardViewModel().requestBalance(context, selectedCardNumber)
                        }
                    } else {
                        fragment.openTransportCard()
                    }
                }
            }
            2 -> {
                // Kind 2 does what kind 1 does; its expired case returns early instead of using
                // else.
                fragment.getCardInfoViewModel().reset()
                var cardMarker = fragment.virtualCardAdapter.getCardId(fragment.cardScroller.getCurrentItem())
                if (cardMarker.startsWith("activate_")) {
                    val cardToDeleteMarker2 = fragment.virtualCardAdapter.getCardId(fragment.cardScroller.getCurrentItem())
                    val cardNumber = cardToDeleteMarker2.removePrefix("activate_")
                    fragment.showDeleteCard(cardNumber)
                } else {
                    val regionalVCardGroupName =
                        SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
                    val selectedCardNumber = App.state.context.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                        .getString("virtual-card-selected", "")!!
                    fragment.getCardInfoViewModel().setVirtualId(selectedCardNumber)
                    if ((fragment.getVirtualCardViewModel().hasCard(selectedCardNumber) &&
                                fragment.getVirtualCardViewModel().getCardStatus(selectedCardNumber) == 200) && fragment
                            .virtualCardAdapter
                            .getCardId(fragment.cardScroller.getCurrentItem()) != "new"
                    ) {
                        if (fragment.getVirtualCardViewModel().getExpDateStatus(selectedCardNumber) == VirtualCardExpDateStatus.EXPIRED) {
                            val serialNumber = fragment.getVirtualCardViewModel().getCardNumber(selectedCardNumber)
                            val visualInfo = fragment.getVirtualCardViewModel().getVisualInfo(serialNumber)
                            val profiles = fragment.getVirtualCardViewModel().cardProfilesById.getValue() ?: HashMap()
                            val cardProfilesList = fragment.getVirtualCardViewModel().cardNumbersToStatus.getValue() ?: HashMap()
                            fragment.openIssueCard(
                                serialNumber,
                                visualInfo.name,
                                visualInfo.color,
                                profiles[cardProfilesList[selectedCardNumber]]
                            )
                            return
                        }
                        val transportFragment = fragment.requireParentFragment() as TransportCardFragment
                        transportFragment.loading = false
                        val context = fragment.requireActivity()
                        fragment.getVirtualCardViewModel().requestBalance(context, selectedCardNumber)
                    } else {
                        fragment.openTransportCard()
                    }
                }
            }
            3 -> {
                try {
                    // Opening the battery optimization settings may fail on devices without that
                    // screen; any exception is ignored so the warning is still dismissed.
                    fragment.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                } catch (e: Exception) {
                }
                val dialog = fragment.backgroundWarningDialog
                dialog?.dismiss()
                // The HCE settings dialog is stored in fragment.errorDialog so that kinds 7 and 8
                // can dismiss it later; it cannot be cancelled, so one of its buttons must close
                // it.
                if (HceSupportHelper.shouldShowHceSettingsDialog(fragment.requireContext())) {
                    val dialogObj = MessageDialog(fragment.requireContext(), 10)
                    fragment.errorDialog = dialogObj
                    dialogObj.setCancelable(false)
                    val errorDialog = fragment.errorDialog
                    if (errorDialog != null) {
                        val message = fragment.getString(R.string.virtualCardStartupDialogMessage)
                        errorDialog.setMessage(message)
                    }
                    val errorDialogPositive = fragment.errorDialog
                    if (errorDialogPositive != null) {
                        val positiveText = fragment.getString(R.string.virtualCardHCESettingsDialogPositive)
                        // Positive button: kind 7 opens the HCE settings, then dismisses this
                        // dialog.
                        errorDialogPositive.setPositiveButton(positiveText, VirtualCardClickListener2(7, fragment), null)
                    }
                    val errorDialogNegative = fragment.errorDialog
                    if (errorDialogNegative != null) {
                        val errorDialogNegativeButton = fragment.getString(R.string.virtualCardHCESettingsDialogNegative)
                        // Negative button: kind 8 has no branch of its own and falls to else,
                        // which only dismisses the dialog.
                        errorDialogNegative.setNegativeButton(errorDialogNegativeButton, VirtualCardClickListener2(8, fragment), null)
                    }
                    val errorDialogFinal = fragment.errorDialog
                    if (errorDialogFinal != null) {
                        errorDialogFinal.show()
                    }
                }
            }
            // Kind 4 only closes the background warning, if one is shown.
            4 -> {
                val dialog = fragment.backgroundWarningDialog
                if (dialog != null) {
                    dialog.dismiss()
                }
            }
            5 -> {
                // As in kind 3, a missing settings screen is swallowed; the cast requires
                // NewMainActivity as host.
                try {
                    fragment.startActivity(Intent("android.settings.NFC_PAYMENT_SETTINGS"))
                } catch (e: ActivityNotFoundException) {
                }
                val mainActivity = fragment.requireActivity()
                (mainActivity as NewMainActivity).onNfcPaymentSettingsOpened()
            }
            // Kind 6 does nothing on click.
            6 -> {
            }
            7 -> {
                try {
                    // Failures to open the HCE settings are ignored; the error dialog is dismissed
                    // either way.
                    HceSupportHelper.openHceSettings(fragment.requireContext(), true)
                } catch (e: Exception) {
                }
                val dialog = fragment.errorDialog
                if (dialog != null) {
                    dialog.dismiss()
                }
            }
            else -> {
                // Any other kind, such as 8, only dismisses the error dialog.
                val dialog = fragment.errorDialog
                if (dialog != null) {
                    dialog.dismiss()
                }
            }
        }
    }
}
