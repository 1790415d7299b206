/*
 * One click listener shared by many screens: the constructor's kind picks which branch runs, and
 * target is cast to the type that branch expects. Most branches close a screen, forward the click
 * to a callback stored on the target, submit a text field by firing the Done editor action, or
 * navigate through NewMainActivity. Several branches check App.isFastPayActive to decide whether
 * to go back inside FastPayActivity or inside the main activity's navigation.
 */
package app.ui2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import app.prefs.Logging
import app.ui.AmountFragment
import app.ui.EmailEditConfirmFragment
import app.ui.EmailEditFragment
import app.ui.LanguageBottomSheet
import app.ui.MainFragment
import app.ui.PayErrorFragment
import app.ui.PayWaitingFragment
import app.ui.NameFragment
import app.ui.PasscodeFragment
import app.ui.ServerConnectAvailableBottomSheet
import app.ui.ServicePointBottomSheetDialogFragment
import app.ui.ServicesFragment
import app.ui.SignupConfirmFragment
import app.ui.SignupEmailFragment
import app.ui.SignupProfileFragment
import app.ui.CardListFragment
import app.ui.VirtualCardRestoreBottomSheet
import app.ui.VirtualCardRestoreBottomSheetFragment
import app.ui.VirtualCardsListFragment
import app.ui.WebServiceFragment
import adapters.CardListAdapter
import snackbar.SnackbarSheet
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.rustore.geo.views.MyLocationButton

/**
 * kind and target must match: a target of the wrong type for its kind throws ClassCastException on
 * the first click.
 */
class ClickDispatcher(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> (target as CardWidgetConfigureActivity).finish()
            1 -> (target as CardWidgetShortcutConfigureActivity).finish()
            // Callbacks stored on the target are optional; a null callback makes the click do
            // nothing.
            2 -> (target as CardListAdapter).onSelectionChanged?.invoke(Unit)
            3 -> (target as CardListAdapter).onRefreshRequested?.invoke(Unit)
            4 -> {
                val fragment = target as AmountFragment
                // While input is still pending the click is ignored instead of submitting the
                // amount.
                if (!fragment.hasPendingInput) {
                    // Action 6 is EditorInfo.IME_ACTION_DONE, so the field's own editor-action
                    // handling performs the submit; the other text-field branches use the same
                    // code.
                    fragment.amountEditText.onEditorAction(6)
                }
            }
            5 -> (target as EmailEditConfirmFragment).codeInputView.performEditorAction(6)
            6 -> (target as EmailEditFragment).editEmail.onEditorAction(6)
            7 -> ((target as MainFragment).activity as NewMainActivity).goToFeedbackFragment(true)
            8 -> (target as LanguageBottomSheet).onSelected?.invoke(Unit)
            9 -> {
                val fragment = target as PayErrorFragment
                // In fast-pay mode back navigation goes through FastPayActivity; otherwise the
                // parent TransportCardFragment handles it.
                if (App.isFastPayActive) {
                    (fragment.requireActivity() as FastPayActivity).onBackPressed()
                } else {
                    (fragment.requireParentFragment() as TransportCardFragment).handleBack()
                }
            }
            10 -> {
                val fragment = target as PayWaitingFragment
                // The countdown timer is stopped before leaving, and any exception from cancelling
                // is ignored.
                try {
                    fragment.timer?.cancel()
                } catch (_: Exception) {}
                if (App.isFastPayActive) {
                    (fragment.requireActivity() as FastPayActivity).onBackPressed()
                } else {
                    (fragment.activity as NewMainActivity).selectHomeTab()
                }
            }
            11 -> (target as NameFragment).editLastName.onEditorAction(6)
            12 -> {
                val sheet = target as ServerConnectAvailableBottomSheet
                // Failures while showing the splash or dismissing, such as a sheet no longer
                // attached to an activity, are swallowed.
                try {
                    NewMainActivity.showSplash(sheet.requireActivity() as NewMainActivity)
                    sheet.dismiss()
                } catch (_: Exception) {}
            }
            13 -> {
                val sheet = target as ServicePointBottomSheetDialogFragment
                val poi = sheet.mapTag
                val lat = poi.lat
                val lng = poi.lng
                // Builds a geo URI querying the point's coordinates, e.g. lat 55.75 and lng 37.61
                // give geo:0,0?q=55.75,37.61.
                val geoUri = Uri.parse("geo:0,0?q=$lat,$lng")
                val intent = Intent(Intent.ACTION_VIEW, geoUri)
                try {
                    // Without an app that handles geo URIs the click silently does nothing.
                    sheet.requireActivity().startActivity(intent)
                } catch (_: ActivityNotFoundException) {}
            }
            14 -> {
                val fragment = target as ServicesFragment
                (fragment.activity as NewMainActivity).goToCardOrHome()
            }
            15 -> (target as SignupConfirmFragment).codeInputView.performEditorAction(6)
            16 -> (target as SignupEmailFragment).editEmail.onEditorAction(6)
            17 -> (target as SignupProfileFragment).editLastName.onEditorAction(6)
            18 -> {
                val fragment = target as PasscodeFragment
                // With the passcode switch on, the PIN pad opens in action 8903 carrying the
                // biometric switch; otherwise signup continues straight to observing the virtual
                // card.
                if (fragment.passcode.isChecked) {
                    val parent = fragment.getParentFragment() as SignupFragment
                    val biometric = fragment.biometric.isChecked
                    (parent.activity as NewMainActivity).goToPinpadFragment(8903, biometric)
                } else {
                    val parent = fragment.getParentFragment() as SignupFragment
                    parent.observeVirtualCard()
                }
            }
            19 -> {
                val sheet = target as VirtualCardRestoreBottomSheet
                val parent = sheet.requireParentFragment()
                // Restore runs only when the sheet sits in VirtualCardsListFragment; the sheet is
                // dismissed either way.
                if (parent is VirtualCardsListFragment) {
                    // Logs the selection, shows loading, then opens the card tab for the selected
                    // card through the list's activity.
                    Logging.log("RESTORE", "RESTORE ${sheet.selectedCard}", false)
                    (sheet.requireActivity() as NewMainActivity).loadingStart()
                    val listFragment = sheet.requireParentFragment() as VirtualCardsListFragment
                    NewMainActivity.openCardTab(
                        null, sheet.selectedCard, listFragment.activity as NewMainActivity, false
                    )
                }
                sheet.dismiss()
            }
            20 -> {
                val sheet = target as VirtualCardRestoreBottomSheetFragment
                (sheet.requireActivity() as NewMainActivity).goToProfileFragment(true)
                sheet.dismiss()
            }
            21 -> (target as WebServiceFragment).injectOnce()
            22 -> {
                val fragment = target as CardListFragment
                (fragment.requireParentFragment() as TransportCardFragment).handleBack()
            }
            23 -> {
                val sheet = target as SnackbarSheet
                // The sheet's action listener, if set, receives the original clicked view before
                // the sheet closes.
                sheet.actionListener?.onClick(view)
                sheet.dismiss()
            }
            else -> {
                // Every kind outside 0 to 23, including negative values, is treated as a
                // MyLocationButton click.
                val button = target as MyLocationButton
                button.controller?.onClick()
            }
        }
    }
}
