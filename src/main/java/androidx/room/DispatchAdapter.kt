/*
 * Handles observed values for four screens. Two card-widget configuration screens store a new
 * subtitle and refresh their toolbar. A splash screen starts initialization once background work
 * is no longer running. A purchase screen rebuilds its payment-method list. The splash branch
 * shares a Ref.BooleanRef with its caller, so once it is set, later callbacks skip the check. The
 * purchase branch shares a Ref.ObjectRef holding the default payment-method id, which it may fill
 * in and also write to regional shared preferences.
 */
package androidx.room

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.error.APIException
import kotlin.jvm.internal.Ref
import app.ui.PurchaseFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.utils.SettingsKeys
import app.ui2.SplashFragment
import app.ui2.TransportCardFragment

/**
 * One observer for several screens. kind picks the branch, and first and second hold that branch's
 * captured values, cast to the types it expects.
 */
class DispatchAdapter(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : Observer<Any?> {

    /**
     * Each branch casts input, first and second to its own types, so a kind paired with the wrong
     * values fails with ClassCastException.
     */
    override fun onChanged(input: Any?) {
        when (kind) {
            4 -> {
                val activity = first as CardWidgetConfigureActivity
                val errorFrame = second as View
                // The subtitle is saved before the visibility check, so it is kept even when the
                // toolbar is not refreshed now.
                activity.defaultSubtitle = input as String
                // The toolbar is refreshed only if pendingAction is visible or added, or the error
                // frame is visible; a null pendingAction counts as neither, because a null-safe
                // call compared with true is false.
                if (activity.pendingAction?.isVisible != true
                    && activity.pendingAction?.isAdded != true
                    && errorFrame.visibility != View.VISIBLE
                ) {
                    return
                }
                val title = activity.getString(ru.ps55.omka.R.string.cardWidgetConfigSelectCardTitle)
                activity.setToolbarText(title, activity.defaultSubtitle)
            }
            5 -> {
                val activity = first as CardWidgetShortcutConfigureActivity
                val errorFrame = second as View
                // Same rule as kind 4, using regionMapBinding and updateToolbar in place of
                // pendingAction and setToolbarText.
                activity.subtitleText = input as String
                if (activity.regionMapBinding?.isVisible != true
                    && activity.regionMapBinding?.isAdded != true
                    && errorFrame.visibility != View.VISIBLE
                ) {
                    return
                }
                val title = activity.getString(ru.ps55.omka.R.string.cardWidgetConfigSelectCardTitle)
                activity.updateToolbar(title, activity.subtitleText)
            }
            6 -> {
                val initStarted = first as Ref.BooleanRef
                val fragment = second as SplashFragment
                // The input may be a null list; isNullOrEmpty below treats null and empty alike.
                val works = input as List<*>?
                Logging.log("SPLASH_PROBLEM", "Observe background cards | $works", false)
                Logging.log("SPLASH_PROBLEM", "start init check " + initStarted.element, false)
                // Only the last WorkInfo decides. For example, a list whose last state is RUNNING
                // keeps the flag false and waits for the next emission, while one ending in
                // SUCCEEDED starts init.
                if (!initStarted.element) {
                    // Start when there is no work info, or when the last one in the list is not
                    // RUNNING.
                    initStarted.element = works.isNullOrEmpty()
                        || (works.last() as WorkInfo).state != WorkInfo.State.RUNNING
                    Logging.log("SPLASH_PROBLEM", "start init check " + initStarted.element, false)
                    if (initStarted.element) {
                        Logging.log("SPLASH_PROBLEM", "start model init check", false)
                        try {
                            // Starts false, so any exception while reading connectivity is treated
                            // as offline.
                            var connected: Boolean = false

                            try {
                                val manager = App.context.getSystemService(
                                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                val caps = manager.getNetworkCapabilities(manager.activeNetwork)
                                // A null caps value, as when there is no active network, gives
                                // false; otherwise both INTERNET and VALIDATED are required.
                                connected = caps != null
                                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            } catch (e: Exception) {
                                Logging.log("INTERNET CHECK", "EXCEPTION", false)
                            }

                            // When online, the splash asks for update info first. When offline,
                            // the update step is marked handled and loading starts directly.
                            if (connected) {
                                fragment.requestAppUpdateInfo()
                            } else {
                                fragment.updateHandled = true
                                fragment.restartLoading()
                                fragment.loadData()
                            }
                        } catch (e: Exception) {
                            // Any exception from these fragment calls is reported as
                            // APIException(-1).
                            fragment.processError(APIException(-1))
                        }
                    }
                }
            }

            else -> {
                // Every kind other than 4, 5 and 6 lands here, and the purchase-screen types are
                // expected.
                val fragment = first as PurchaseFragment
                val defaultPaymethod = second as Ref.ObjectRef<String?>
                val paymethods = fragment.paymethodList as MutableList<PaymethodItem?>

                // The list is cleared on each emission, so it mirrors only the latest input.
                paymethods.clear()
                fragment.paymethodDivider.visibility = View.GONE

                // A sectorId of 0 hides the whole payment-method block.
                if (fragment.cardInfoViewModel.sectorId != 0) {
                    if (!(input as List<PaymethodItem>?)
                            .isNullOrEmpty()) {
                        fragment.paymethodControlFlag.visibility = View.VISIBLE
                        fragment.paymethodChangeView.visibility = View.VISIBLE
                        fragment.paymethodView.visibility = View.VISIBLE
                        fragment.rateTextDivider.visibility = View.VISIBLE
                    } else {
                        fragment.paymethodControlFlag.visibility = View.GONE
                        fragment.paymethodChangeView.visibility = View.GONE
                        fragment.paymethodView.visibility = View.GONE
                        fragment.rateTextDivider.visibility = View.GONE
                    }

                    // -1 means no item has matched the default id yet.
                    fragment.selectedIndex = -1
                    for (buff in (input as List<PaymethodItem>?).orEmpty()) {
                        paymethods.add(buff)
                        // With no saved default, the first item becomes the default: its id goes
                        // to preferences and to the shared ref. The check below then matches that
                        // same item, giving index 0.
                        if (defaultPaymethod.element.isNullOrEmpty()) {

                            val editor = App
                                .context
                                .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE)
                                .edit()
                            editor.putString("paymethod", buff.id)
                            editor.commit()

                            defaultPaymethod.element = buff.id!!
                        }

                        // The index is that of the item just added, and a later duplicate id
                        // overrides an earlier one. For example, with default "b" and items a, b,
                        // c, selectedIndex becomes 1.
                        if (!defaultPaymethod.element.isNullOrEmpty() && defaultPaymethod.element == buff.id) {
                            fragment.selectedIndex = paymethods.size - 1
                        }
                    }

                    // If nothing matched, the index falls back to 0 and the first item's id is
                    // saved.
                    if (fragment.selectedIndex < 0 && paymethods.isNotEmpty()) {
                        val editor = App
                            .context
                            .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE)
                            .edit()
                        editor.putString("paymethod", paymethods.first()!!.id)
                        editor.commit()

                        fragment.selectedIndex = 0
                    }

                    // The null placeholder is appended after selection, so id matching never picks
                    // it. It can still be bound when the index points at it.
                    if (FeatureFlags.isCardPurchase0()) {
                        paymethods.add(null)
                    }

                    // This is reached only when the input was empty. With the flag on, the index
                    // becomes 0, the null entry. With the flag off, the size is 0 and the index
                    // stays -1.
                    if (fragment.selectedIndex < 0) {
                        fragment.selectedIndex = paymethods.size - 1
                    }

                    // With fewer than two entries there is nothing to switch between. INVISIBLE
                    // hides the controls but keeps their layout space.
                    if (paymethods.size < 2) {
                        fragment.paymethodControlFlag.visibility =
                            View.INVISIBLE
                        fragment.paymethodChangeView.visibility =
                            View.INVISIBLE
                    }

                    // An index of -1 makes the list access throw. The catch then closes the screen
                    // and reports APIException(-1).
                    try {
                        fragment.bindPaymethod(paymethods[fragment.selectedIndex], fragment.selectedIndex)
                    } catch (e: Exception) {
                        // In fast-pay mode the host activity handles back and the error. Otherwise
                        // the parent TransportCardFragment does.
                        if (App.isFastPayActive) {
                            (fragment.activity as FastPayActivity).onBackPressed().also {
                                (fragment.activity as FastPayActivity).handleError(APIException(-1))
                            }
                        } else {
                            (fragment.requireParentFragment() as TransportCardFragment).handleBack().also {
                                (fragment.requireParentFragment() as TransportCardFragment).handleError(
                                    APIException(-1)
                                )
                            }
                        }
                    }
                } else {
                    fragment.paymethodControlFlag.visibility = View.GONE
                    fragment.paymethodChangeView.visibility = View.GONE
                    fragment.paymethodView.visibility = View.GONE
                    fragment.rateTextDivider.visibility = View.GONE
                }
            }
        }
    }
}
