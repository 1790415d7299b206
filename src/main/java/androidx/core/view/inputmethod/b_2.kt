package androidx.core.view.inputmethod

import accessibility.ViewCommand
import android.content.ClipData
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputContentInfo
import androidx.core.view.m0_2
import androidx.lifecycle.k0
import androidx.lifecycle.w_2
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cards.ShowCardInfoDialogTask
import cards.ShowCardIssueDialogTask
import cards.ShowPaymentDialogTask
import cards.ShowProcessingDialogTask
import cards.TransportCardFragment
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import coroutines.Launcher
import okhttp3.Call
import okhttp3.EventListener
import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import screens.NewsSettingsFragment
import screens.RestoreCardsProfileTask
import screens.StatusFragment
import screens.ToolbarMenu
import screens.VirtualCardDetailsFragment
import screens.VirtualCardListFragment
import signals.Signal
import util.Features
import app.prefs.Logging as Logger

/**
 * Listener shared by several callers; [a] selects the behaviour and [b] is its target.
 */
class b_2(
    @JvmField val b: Any?,
    @JvmField val a: Int
) : e_2, SynchronizationGuard.CriticalSection<Any?>, ViewCommand, EventListener.Factory, OnSuccessListener<Any?>,
    w_2<Any?>, SwipeRefreshLayout.f_2 {

    /**
     * Returns true only when the built payload was fully consumed by the view. A non-null
     * remainder means it was not.
     */
    override fun c(info: f_2?, flags: Int, bundle: Bundle?): Boolean {
        val view = b as View
        var optsBundle: Bundle? = bundle
        // Grants read access to the content and passes its info along in the extras.
        if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                // If the permission request throws, the content is refused and false is returned
                // before anything is sent.
                info!!.a.b()
            } catch (e: Exception) {
                return false
            }
            val contentInfo = info!!.a.d() as InputContentInfo
            // Copies the caller's bundle rather than changing it, or creates one when none was
            // given.
            optsBundle = if (optsBundle == null) {
                Bundle()
            } else {
                Bundle(optsBundle)
            }
            optsBundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }
        val clip = ClipData(info!!.a.description, ClipData.Item(info.a.a()))
        // API 31 and above use the platform builder. Older levels use the compatibility one. Both
        // get source 2.
        val builder: androidx.core.view.d_2.b_2 = if (Build.VERSION.SDK_INT >= 31) {
            androidx.core.view.d_2.a_2(clip, 2)
        } else {
            androidx.core.view.d_2.c_2(clip, 2)
        }
        builder.a(info.a.c())
        builder.setExtras(optsBundle)
        return m0_2.i(view, builder.build()) == null
    }

    override fun a(call: Call): EventListener {
        // Every call gets the same listener held in b, so it is shared across calls.
        return b as EventListener
    }

    override fun b(value: Any?) {
        when (a) {
            8 -> {
                val cardFragment = b as TransportCardFragment
                val item = value as OperationItem?
                if (item == null) {
                    return
                }
                // The status is logged before dispatch, so every non-null operation leaves a
                // trace.
                Logger.log("TransportCard", "GoToPay_OP_" + item.status, false)
                // Statuses 1 and 200 lead to card issue or card info, 0/2/3 to payment and 100 to
                // processing. Every other status opens the operation screen.
                when (item.status) {
                    1 -> {
                        // Status 1 with mode 1 or 2, or format 1, is treated like status 200.
                        // Otherwise it shows payment like status 0.
                        if (item.mode == 1 || item.mode == 2 || item.format == 1) {
                            cardFragment.paymentDialog?.close()
                            if (Features.isCardIssueAllowed()) {
                                val issueDialog = cardFragment.cardIssueDialog
                                // Dialogs are opened only when they are absent or hidden. This
                                // keeps repeated emissions from stacking copies.
                                if (issueDialog == null || !issueDialog.isVisible) {
                                    // When issue data is already loaded, the issue screen opens
                                    // directly. Otherwise a task is launched in the fragment's
                                    // scope to show the dialog.
                                    if (cardFragment.viewModel.isIssueReady) {
                                        cardFragment.openCardIssue(true)
                                        return
                                    } else {
                                        Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                            ShowCardIssueDialogTask(cardFragment, null), 3)
                                        return
                                    }
                                } else {
                                    return
                                }
                            } else {
                                val infoDialog = cardFragment.cardInfoDialog
                                if (infoDialog == null || !infoDialog.isVisible) {
                                    Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                        ShowCardInfoDialogTask(cardFragment, null), 3)
                                    return
                                }
                                return
                            }
                        } else {
                            val paymentDialog = cardFragment.paymentDialog
                            if (paymentDialog == null || !paymentDialog.isVisible) {
                                Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                    ShowPaymentDialogTask(cardFragment, null), 3)
                                return
                            }
                            return
                        }
                    }
                    0, 2, 3 -> {
                        val paymentDialog = cardFragment.paymentDialog
                        if (paymentDialog == null || !paymentDialog.isVisible) {
                            Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                ShowPaymentDialogTask(cardFragment, null), 3)
                            return
                        }
                        return
                    }
                    100 -> {
                        cardFragment.paymentDialog?.close()
                        val processingDialog = cardFragment.processingDialog
                        if (processingDialog == null || !processingDialog.isVisible) {
                            Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                ShowProcessingDialogTask(cardFragment, null), 3)
                            return
                        }
                        return
                    }
                    200 -> {
                        cardFragment.paymentDialog?.close()
                        if (Features.isCardIssueAllowed()) {
                            val issueDialog = cardFragment.cardIssueDialog
                            if (issueDialog == null || !issueDialog.isVisible) {
                                if (cardFragment.viewModel.isIssueReady) {
                                    cardFragment.openCardIssue(true)
                                    return
                                } else {
                                    Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                        ShowCardIssueDialogTask(cardFragment, null), 3)
                                    return
                                }
                            } else {
                                return
                            }
                        } else {
                            val infoDialog = cardFragment.cardInfoDialog
                            if (infoDialog == null || !infoDialog.isVisible) {
                                Launcher.launch(androidx.activity.j_2.n(cardFragment), null, 0,
                                    ShowCardInfoDialogTask(cardFragment, null), 3)
                                return
                            }
                            return
                        }
                    }
                    // These statuses and the default branch do the same thing. Both close payment
                    // and open the operation screen.
                    101, 102, 103, 201, 202 -> {
                        cardFragment.paymentDialog?.close()
                        // Casts the host activity, so this fails if the fragment is attached
                        // elsewhere or detached.
                        val activity = cardFragment.activity as NewMainActivity
                        activity.openOperation(item, null)
                        return
                    }
                    else -> {
                        cardFragment.paymentDialog?.close()
                        val activity = cardFragment.activity as NewMainActivity
                        activity.openOperation(item, null)
                        return
                    }
                }
            }
            9 -> {
                val menu = b as ToolbarMenu
                val shown = value as Boolean
                // Shown selects which of the two items is visible. A disabled menu hides both
                // whatever the value is.
                if (menu.enabled) {
                    menu.primaryItem().setVisible(!shown)
                    menu.alternateItem().setVisible(shown)
                } else {
                    menu.primaryItem().setVisible(false)
                    menu.alternateItem().setVisible(false)
                }
            }
            12 -> {
                val settingsFragment = b as NewsSettingsFragment
                // 0 and 8 are View.VISIBLE and View.GONE, so true shows the news section and false
                // removes it from layout.
                val visibility = if (value as Boolean) 0 else 8
                settingsFragment.newsTitle.setVisibility(visibility)
                settingsFragment.newsPushTitle.setVisibility(visibility)
                settingsFragment.newsEmailTitle.setVisibility(visibility)
                settingsFragment.newsPush.setVisibility(visibility)
                settingsFragment.newsEmail.setVisibility(visibility)
                settingsFragment.newsPushDivider.setVisibility(visibility)
                settingsFragment.newsEmailDivider.setVisibility(visibility)
            }
            14 -> {
                val statusFragment = b as StatusFragment
                val enabled = value as Boolean
                val main = statusFragment.activity as NewMainActivity
                if (enabled) {
                    main.enableMode()
                } else {
                    main.disableMode()
                }
            }
            15 -> {
                val cardListFragment = b as VirtualCardListFragment
                var hashMap = value as HashMap<*, *>?
                val adapter = cardListFragment.virtualCardAdapter
                if (hashMap == null) {
                    // A null state map is treated as empty, so clearing the states still reaches
                    // the adapter.
                    hashMap = HashMap<Any?, Any?>()
                }
                // Uses map equality, not identity. The adapter refreshes and signals onUpdated
                // only when the contents actually differ.
                if (hashMap != adapter.cardStates) {
                    adapter.cardStates = hashMap
                    adapter.notifyDataSetChanged()
                    adapter.onUpdated?.invoke(Signal.INSTANCE)
                }
            }
            else -> {
                val detailsFragment = b as VirtualCardDetailsFragment
                val value = value as Boolean?
                if (value != null && detailsFragment.profileId != null) {
                    val profile = detailsFragment.viewModel.findProfile(detailsFragment.profileId)
                    detailsFragment.profile = profile
                    detailsFragment.cardColor = detailsFragment.viewModel.findColor(profile?.color?.id)
                    if (detailsFragment.profile != null) {
                        detailsFragment.showProfile(detailsFragment.currentCard)
                    } else {
                        try {
                            val model = detailsFragment.viewModel
                            val profileId = detailsFragment.profileId!!
                            Logger.log("DEV_TRACE", "getProfileInfoForRestoreCards $profileId", false)
                            Launcher.launch(k0.a(model), null, 0, RestoreCardsProfileTask(profileId, null, model), 3)
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        }
    }

    override fun execute(): Any? {
        // Cases 1 to 3 pick the store operation. Any other value runs the work initializer.
        return when (a) {
            1 -> {
                (b as ClientHealthMetricsStore).loadClientMetrics()
            }
            2 -> {
                (b as EventStore).cleanUp()
            }
            3 -> {
                Uploader.i(b as Uploader)
            }
            else -> {
                WorkInitializer.a(b as WorkInitializer)
            }
        }
    }

    override fun onSuccess(value: Any?) {
        when (a) {
            7 -> {
                val model = b as LocationViewModel
                val location = value as Location?
                if (location != null) {
                    try {
                        model.locationData.setValue(location)
                    } catch (e: Exception) {

                    }
                }
            }
            else -> {
                val model2 = b as MapFragmentViewModel
                val location2 = value as Location?
                try {
                    model2.locationData.setValue(location2)
                } catch (e: Exception) {

                }
            }
        }
    }

    override fun perform(view: View?, args: ViewCommand.Arguments?): Boolean {
        return BottomSheetDragHandleView.c(b as BottomSheetDragHandleView, view, args)
    }
}
