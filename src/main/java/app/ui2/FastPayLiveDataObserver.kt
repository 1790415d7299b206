/*
 * One Observer class serves several LiveData sources of FastPayActivity, and branch picks how each
 * value is cast and handled. The handled values are server reachability, a city icon string, the
 * state of a payment operation, and WorkManager job lists for three card-check keys. Each branch
 * reads and changes activity fields and fragments directly, relying on LiveData calling observers
 * on the main thread. Branch 2 has no case of its own, so it falls into the else path along with
 * any other unmatched value and is treated as a BACKGROUND_CARDS_CHECK work list.
 */
package app.ui2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import cards.CardsCheckKeys
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.ps55.omka.R
import app.prefs.Logging

// branch selects which LiveData of the activity this observer handles
class FastPayLiveDataObserver(
    private val activity: FastPayActivity,
    private val branch: Int
) : Observer<Any?> {
    /**
     * Casts depend on the branch: a null or wrongly typed value throws for branches 0 and 1, while
     * branch 3 and the work-list branches accept null.
     */
    override fun onChanged(obj: Any?) {
        when (branch) {
            0 -> {
                val connectAvailable = obj as Boolean
                // A true value delivered while the activity is not resumed is dropped by this
                // branch, and false is always ignored.
                if (connectAvailable && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    Logging.log("INTERNET CHECK", "SERVER CONNECTION AVAILABLE NOW", false)
                    val model = activity.serverConnectViewModel
                    model.isInitial = false
                    model.isConnecting.setValue(false)
                    // Sets the process-wide flag that UiActionRunnable checks before showing a
                    // balance button.
                    App.isServerAvailable = true
                    try {
                        // Exceptions from the fragment check or the button update are swallowed,
                        // so the state changes above remain in effect.
                        if (activity.virtualCardFragment?.isVisible == true) {
                            Logging.log("VIR_POS", "updateCheckButton execute 0", false)
                            activity.virtualCardFragment?.updateActionButtons(false)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            1 -> {
                val icon = obj as String
                Logging.log("getIcon", icon, false)
                // The icon is kept in activity.city, but the title is refreshed only when the
                // virtual card fragment is visible, in layout or resumed, and it is set from the
                // virtual card title resource, not from the icon.
                activity.city = icon


                if (activity.virtualCardFragment?.isVisible == true ||
                    activity.virtualCardFragment?.isInLayout == true ||
                    activity.virtualCardFragment?.isResumed == true
                ) {
                    activity.setCityTitle(activity.getString(R.string.appBarTitleVirtualCard))
                }
            }

            3 -> {
                // A null item is ignored. Statuses 0, 2 and 3 open the waiting screen. Status 1
                // goes to the balance screen for mode 1 or 2 or format 1, and otherwise waits.
                // Status 200 goes to the balance screen, 100 shows the error screen, and any other
                // status opens the operation by id.
                val item = obj as OperationItem?

                if (item != null) {
                    Logging.log("TransportCard", "GoToPay_OP_" + item.status, false)
                    when (item.status) {
                        // The visibility check keeps repeated status updates from launching a
                        // second waiting screen; lifecycleScope ties the launch to the activity's
                        // lifecycle.
                        0, 3, 2 -> if (activity.payWaitingFragment?.isVisible != true) {
                            activity.lifecycleScope.launch {
                                PayWaitingFragmentLauncher(activity).launch()
                            }
                        }

                        // Example: status 1 with mode 0 and format 1 goes to the balance screen,
                        // while status 1 with mode 0 and format 0 waits.
                        1 -> if (item.mode == 1 || item.mode == 2 || item.format == 1) {
                            activity.payWaitingFragment?.cancelTimer()
                            activity.goToCardBalanceFragment(true)
                        } else if (activity.payWaitingFragment?.isVisible != true) {
                            activity.lifecycleScope.launch {
                                PayWaitingFragmentLauncher(activity).launch()
                            }
                        }

                        200 -> {
                            // The waiting timer is cancelled before every move away from the
                            // waiting screen, here and in the 100 and else cases.
                            activity.payWaitingFragment?.cancelTimer()
                            activity.goToCardBalanceFragment(true)
                        }

                        100 -> {
                            activity.payWaitingFragment?.cancelTimer()
                            // The error screen is launched only if it is not already visible,
                            // which guards against repeated failure updates.
                            if (activity.payErrorFragment?.isVisible != true) {
                                activity.lifecycleScope.launch {
                                    activity.payErrorCoroutine()
                                }
                            }
                        }

                        else -> {
                            activity.payWaitingFragment?.cancelTimer()
                            // An unrecognised status hands the operation id to openOperation, with
                            // null as the second argument.
                            activity.openOperation(item.id, null)
                        }
                    }
                }
            }

            4 -> {
                // A null or empty list reports the check as CANCELLED. Otherwise updateWorkState
                // is called once per WorkInfo in list order, so the last entry's state is the one
                // passed last.
                val workInfos = obj as List<WorkInfo>?
                if (workInfos == null || workInfos.isEmpty()) {
                    Logging.log(
                        "workmngObserve",
                        CardsCheckKeys.PAY_CARDS_CHECK + " | EMPTY",
                        false
                    )
                    activity.virtualCardViewModel.updateWorkState(CardsCheckKeys.PAY_CARDS_CHECK, WorkInfo.State.CANCELLED)
                } else {
                    for (workInfo in workInfos) {
                        Logging.log(
                            "workmngObserve",
                            CardsCheckKeys.PAY_CARDS_CHECK + " | " + workInfo.id + ": " + workInfo.state.name,
                            false
                        )
                        activity.virtualCardViewModel.updateWorkState(
                            CardsCheckKeys.PAY_CARDS_CHECK,
                            workInfo.state
                        )
                    }
                }
            }

            5 -> {
                // Same handling as branch 4, under the PROCESSING_CARDS_CHECK key.
                val workInfos = obj as List<WorkInfo>?
                if (workInfos == null || workInfos.isEmpty()) {
                    Logging.log(
                        "workmngObserve",
                        CardsCheckKeys.PROCESSING_CARDS_CHECK + " | EMPTY",
                        false
                    )
                    activity.virtualCardViewModel
                        .updateWorkState(CardsCheckKeys.PROCESSING_CARDS_CHECK, WorkInfo.State.CANCELLED)
                } else {
                    for (workInfo in workInfos) {
                        Logging.log(
                            "workmngObserve",
                            CardsCheckKeys.PROCESSING_CARDS_CHECK + " | " + workInfo.id + ": " + workInfo.state.name,
                            false
                        )
                        activity.virtualCardViewModel.updateWorkState(
                            CardsCheckKeys.PROCESSING_CARDS_CHECK,
                            workInfo.state
                        )
                    }
                }
            }

            else -> {
                // Reached for branch 2 and any other unmatched value, with the same handling under
                // the BACKGROUND_CARDS_CHECK key.
                val workInfos = obj as List<WorkInfo>?
                if (workInfos == null || workInfos.isEmpty()) {
                    Logging.log(
                        "workmngObserve",
                        CardsCheckKeys.BACKGROUND_CARDS_CHECK + " | EMPTY",
                        false
                    )
                    activity.virtualCardViewModel
                        .updateWorkState(CardsCheckKeys.BACKGROUND_CARDS_CHECK, WorkInfo.State.CANCELLED)
                } else {
                    for (workInfo in workInfos) {
                        Logging.log(
                            "workmngObserve",
                            CardsCheckKeys.BACKGROUND_CARDS_CHECK + " | " + workInfo.id + ": " + workInfo.state.name,
                            false
                        )
                        activity.virtualCardViewModel.updateWorkState(
                            CardsCheckKeys.BACKGROUND_CARDS_CHECK,
                            workInfo.state
                        )
                    }
                }
            }
        }
    }
}
