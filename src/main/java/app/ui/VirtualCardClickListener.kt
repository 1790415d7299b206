/*
 * Click handler whose behaviour is fixed at construction by `actionId`, acting directly on an
 * `NfcReadFragment` and its `vcardVM`. Some actions navigate or open system settings, each call
 * guarded against failure. Others dismiss the fragment's `backgroundWorkDialog` or
 * `pendingDialog`. Actions 2 and 3 run the same card-selection flow, which reads the selected
 * virtual card id from regional preferences, then either opens activation, shows a continue dialog
 * for an expired card or requests its balance. Action 6 can build a new `pendingDialog` whose
 * buttons are further instances of this class with ids 8 and 9.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import app.util.MessageDialog
import app.prefs.HceSupportHelper
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.ps55.omka.R

/**
 * The listener keeps no state besides `actionId`; all effects go through the fragment and its view
 * model.
 */
class VirtualCardClickListener(
    val fragment: NfcReadFragment,
    val actionId: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                try {
                    // A null `restoreEnabled` counts as not enabled. A host that isn't a
                    // `FastPayActivity` makes the cast throw, and the catch ignores it.
                    if (fragment.vcardVM.restoreEnabled.value != true) {
                        (fragment.activity as FastPayActivity).goToVirtualCard()
                    }
                }
                catch (_: Exception) { }
            }
            1 -> {
                fragment.fixHideWarningPosition()
            }
            2 -> {
                // The shared info is reset first, so it is cleared even when none of the branches
                // below acts.
                fragment.sharedInfo.reset()
                val adapter = fragment.virtualCardAdapter
                val currentItemKey = adapter.getCardId(fragment.cardScroller.currentItem)

                // For an item id with this prefix, the remainder is passed on, for example
                // "activate_42" gives "42".
                if (currentItemKey.startsWith("activate_")) {
                    val key = currentItemKey.removePrefix("activate_")
                    fragment.showActivationDialog(key)
                }
                else {
                    val regionGroup = SessionStore.regionGroup
                    val region = SessionStore.region
                    // The selected card id is kept per region group and region, in preferences
                    // whose file name is built from both.
                    val prefName = SettingsKeys.getRegionalVCardGroupName(regionGroup, region)
                    val vcardId = App.getAppContext().getSharedPreferences(prefName,
                        Context.MODE_PRIVATE)
                        .getString("virtual-card-selected", "")!!
                    fragment.sharedInfo.setVirtualId(vcardId)

                    // The chain below acts only when no status update is needed, the status is 200
                    // and the current item is not "new"; otherwise only the id stored above
                    // remains.
                    if (!fragment.vcardVM.isStatusUpdateRequired(vcardId)) {
                        if (fragment.vcardVM.getCardStatus(vcardId) == 200) {
                            if (fragment.virtualCardAdapter.getCardId(fragment.cardScroller.currentItem) != "new") {
                                // For an expired card, the profile is found by mapping the id
                                // through `cardNumbersToStatus` and then `cardProfilesById`. A
                                // null map at either step passes a null profile.
                                if (fragment.vcardVM.getExpDateStatus(vcardId) == VirtualCardExpDateStatus.EXPIRED) {
                                    val cardNumber = fragment.vcardVM.getCardNumber(vcardId)
                                    val cardInfo = fragment.vcardVM.getVisualInfo(cardNumber)
                                    fragment.showContinueDialog(
                                        cardNumber,
                                        cardInfo.name,
                                        cardInfo.color,
                                        fragment.vcardVM.cardProfilesById.value?.get(fragment.vcardVM.cardNumbersToStatus.value?.get(vcardId)),
                                    )
                                }
                                else {
                                    (fragment.activity as FastPayActivity).loading = false
                                    // Otherwise the activity's `loading` flag is cleared and a
                                    // balance request for the stored id starts.
                                    fragment.vcardVM.requestBalance(fragment.requireActivity(), vcardId)
                                }
                            }
                        }
                    }
                }
            }
            // Same flow as action 2, line for line.
            3 -> {
                fragment.sharedInfo.reset()
                val adapter = fragment.virtualCardAdapter
                val currentItemKey = adapter.getCardId(fragment.cardScroller.currentItem)

                if (currentItemKey.startsWith("activate_")) {
                    val key = currentItemKey.removePrefix("activate_")
                    fragment.showActivationDialog(key)
                }
                else {
                    val regionGroup = SessionStore.regionGroup
                    val region = SessionStore.region
                    val prefName = SettingsKeys.getRegionalVCardGroupName(regionGroup, region)
                    val vcardId = App.getAppContext().getSharedPreferences(prefName,
                        Context.MODE_PRIVATE)
                        .getString("virtual-card-selected", "")!!
                    fragment.sharedInfo.setVirtualId(vcardId)

                    if (!fragment.vcardVM.isStatusUpdateRequired(vcardId)) {
                        if (fragment.vcardVM.getCardStatus(vcardId) == 200) {
                            if (fragment.virtualCardAdapter.getCardId(fragment.cardScroller.currentItem) != "new") {
                                if (fragment.vcardVM.getExpDateStatus(vcardId) == VirtualCardExpDateStatus.EXPIRED) {
                                    val cardNumber = fragment.vcardVM.getCardNumber(vcardId)
                                    val cardInfo = fragment.vcardVM.getVisualInfo(cardNumber)
                                    fragment.showContinueDialog(
                                        cardNumber,
                                        cardInfo.name,
                                        cardInfo.color,
                                        fragment.vcardVM.cardProfilesById.value?.get(fragment.vcardVM.cardNumbersToStatus.value?.get(vcardId)),
                                    )
                                }
                                else {
                                    (fragment.activity as FastPayActivity).loading = false
                                    fragment.vcardVM.requestBalance(fragment.requireActivity(), vcardId)
                                }
                            }
                        }
                    }
                }
            }
            4 -> {
                try {
                    // If no activity handles the NFC payment settings intent, the exception is
                    // caught and the click does nothing.
                    fragment.startActivity(Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS))
                } catch (e: ActivityNotFoundException) {
                }
            }
            // Action 5 has no effect.
            5 -> {
            }
            6 -> {
                try {
                    fragment.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    )
                }
                catch (_: Exception) { }
                // The background work dialog is dismissed whether or not the settings screen
                // opened.
                fragment.backgroundWorkDialog?.dismiss()

                // The follow-up dialog appears only when HCE setup is required. Its reference is
                // stored in `pendingDialog` so that actions 8 and 9 can dismiss it.
                if (HceSupportHelper.isHceSetupRequired(fragment.requireContext())) {
                    // Actions 8 and 9 handle the positive and negative buttons of this dialog
                    fragment.pendingDialog = MessageDialog(fragment.requireContext(), 10)
                    fragment.pendingDialog?.setCancelable(false)
                    fragment.pendingDialog?.setMessage(fragment.getString(R.string.virtualCardStartupDialogMessage))
                    fragment.pendingDialog?.setPositiveButton(
                        fragment.getString(R.string.virtualCardHCESettingsDialogPositive),
                        VirtualCardClickListener(fragment, 8),
                        null,
                    )
                    fragment.pendingDialog?.setNegativeButton(
                        fragment.getString(R.string.virtualCardHCESettingsDialogNegative),
                        VirtualCardClickListener(fragment, 9),
                        null,
                    )
                    fragment.pendingDialog?.show()
                }
            }
            7 -> {
                // Action 7 only closes the background work dialog.
                fragment.backgroundWorkDialog?.dismiss()
            }
            8 -> {
                try {
                    HceSupportHelper.openHceSettings(fragment.requireContext(), true)
                }
                catch (_: Exception) { }
                // The pending dialog is dismissed even if opening the HCE settings failed.
                fragment.pendingDialog?.dismiss()
            }
            else -> {
                // This covers 9 and any other unmatched id, and only dismisses the pending dialog.
                fragment.pendingDialog?.dismiss()
            }
        }
    }
}
