/*
 * Routes a view click to one of many behaviours chosen by the integer selector, using two untyped
 * values that each branch casts to the types it expects. The behaviours include forwarding a
 * Snackbar action, handling dialog buttons, turning a RecyclerView row click into the adapter's
 * item callback, starting a transport card check, navigating between tabs, and setting up payment
 * choices for a virtual card. Nothing is checked when an instance is built, so a selector paired
 * with values of the wrong types only fails with a ClassCastException when the view is clicked.
 * Any selector not matched by an explicit branch falls through to the final virtual card branch.
 */
package com.google.android.material.snackbar

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

import app.util.AppHelpers
import app.util.MessageDialog

import adapters.CardListAdapter
import adapters.CardWidgetAdapter
import adapters.CityListAdapter
import adapters.DeviceAdapter
import adapters.FavoriteCardsAdapter
import adapters.LanguageAdapter
import adapters.NewsAdapter
import adapters.OperationsAdapter
import adapters.PaymethodBottomAdapter
import adapters.RegionListAdapter
import adapters.SectorAdapter
import adapters.ServiceAdapter
import adapters.SubjectAdapter
import adapters.TripAdapter
import adapters.VirtualCardAdapter

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.ui.CardNumberFragment
import app.ui.PaymethodClickListener
import app.ui.OperationInfoFragment
import app.ui.VirtualCardContinueBottomSheet

import app.prefs.SessionStore
import app.prefs.Logging as Logger
import app.prefs.FeatureFlags

import app.ui2.NewMainCallbacks
import app.ui2.PinPadFragment
import app.ui2.TransportCardFragment


import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.ps55.omka.R

/** Shared click listener: [a] selects the handler, [b] and [c] are the values it works on. */
class a_2(
    @JvmField val a: Int,
    @JvmField val b: Any?,
    @JvmField val c: Any?,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (a) {
            // The caller's own listener runs first, and only then is the Snackbar dismissed with
            // the action event code, so dismissal callbacks report the dismissal as caused by the
            // action.
            0 -> { (c as View.OnClickListener).onClick(view); (b as Snackbar).dispatchDismiss(BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) }
            1 -> {
                val activity = b as NewMainActivity
                val dialog = c as MessageDialog
                try {
                    // The positive answer is recorded before the connectivity check, so it is kept
                    // even when the review flow is never started.
                    AppHelpers.recordReviewAnswer(true)

                    var hasInternet = false
                    try {
                        // Connectivity counts only when the active network's capabilities exist
                        // and include both INTERNET and VALIDATED; null capabilities leave
                        // hasInternet false.
                        val cm = App.appContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val network: Network? = cm.activeNetwork
                        val caps = cm.getNetworkCapabilities(network)
                        if (caps != null &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ) {
                            hasInternet = true
                        }
                    } catch (e: Exception) {
                        // Any failure during the check is logged and treated as no connectivity.
                        Logger.log("INTERNET CHECK", "EXCEPTION", false)
                    }
                    // The review flow is requested only with a validated connection on API 24 or
                    // later, and its completion is handed to NewMainCallbacks with selector 8.
                    if (hasInternet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // A null reviewManager throws here, but the outer catch swallows it, so
                        // the dialog below is still dismissed.
                        val manager = activity.reviewManager!!
                        val request = manager.requestReviewFlow()
                        request.addOnCompleteListener(NewMainCallbacks(activity, 8))
                    }
                } catch (e: Exception) { }
                // This runs on every path, because the outer try swallows every exception.
                dialog.dismiss()
            }
            2 -> {
                val screen = b as PinPadFragment
                val dialog = c as MessageDialog
                // The session is cleared and the fields are reset before requestCode is set.
                // requestCode is set before reload, so reload already sees the new value.
                SessionStore.clearSession(true)
                screen.clearFields()
                screen.requestCode = 8900
                screen.reload()
                dialog.dismiss()
            }
            // Branches 3 to 18 that take a holder read the position when the click happens rather
            // than when the row is bound, so a row that has moved still reports its current item.
            // A null adapter callback makes the click a no-op.
            3 -> {
                val adapter = b as CardWidgetAdapter
                val holder = c as CardWidgetAdapter.CardWidgetViewHolder
                val cb = adapter.onItemClick
                // An unbound holder reports position -1; such a click is ignored.
                if (cb != null && holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) cb(adapter.items[holder.absoluteAdapterPosition])
            }
            4 -> {
                val adapter = b as DeviceAdapter
                val holder = c as DeviceAdapter.DeviceViewHolder
                val cb = adapter.onItemClick
                if (cb != null && holder.adapterPosition != RecyclerView.NO_POSITION) cb(adapter.items[holder.adapterPosition])
            }
            5 -> {
                val adapter = b as LanguageAdapter
                val holder = c as LanguageAdapter.LanguageViewHolder
                val cb = adapter.onLanguageSelected
                if (cb != null && holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) cb(adapter.languages[holder.absoluteAdapterPosition])
            }
            6 -> {
                // The item was captured when the row was bound and is passed as is, with no
                // position lookup.
                val adapter = b as FavoriteCardsAdapter
                val item = c as FavoriteCardItem
                val cb = adapter.onItemClickListener
                if (cb != null) cb(item)
            }
            7 -> {
                val adapter = b as SubjectAdapter
                val holder = c as SubjectAdapter.FeedbackViewHolder
                val cb = adapter.onItemSelected
                if (cb != null && holder.adapterPosition != RecyclerView.NO_POSITION) cb(adapter.items[holder.adapterPosition])
            }
            8 -> {
                val adapter = b as RegionListAdapter
                val holder = c as RegionListAdapter.RegionViewHolder
                val cb = adapter.onRegionSelected
                if (cb != null && holder.adapterPosition != RecyclerView.NO_POSITION) cb(adapter.regions[holder.adapterPosition])
            }
            9 -> {
                val adapter = b as NewsAdapter
                val holder = c as NewsAdapter.NewsViewHolder
                try {
                    // A cast failure, a null item reaching info!!, or any other exception is
                    // swallowed, so the click then does nothing more.
                    val info = adapter.peek(holder.absoluteAdapterPosition) as NewsInfo?
                    info?.read = true
                    // Marking the item read and notifying its position rebinds the row, so it
                    // appears as read before the listener runs.
                    adapter.notifyItemChanged(holder.absoluteAdapterPosition)
                    val cl = adapter.onItemClickListener
                    if (cl != null) cl(info!!)
                } catch (e: Exception) { }
            }
            10 -> {
                val adapter = b as OperationsAdapter
                val holder = c as OperationsAdapter.OperationViewHolder
                try {
                    val cl = adapter.onItemClickListener
                    // Errors from peek or from the cast are swallowed, leaving the click without
                    // effect.
                    if (cl != null) cl(adapter.peek(holder.absoluteAdapterPosition) as OperationItem)
                } catch (e: Exception) { }
            }
            11 -> {
                val adapter = b as PaymethodBottomAdapter
                val holder = c as PaymethodBottomAdapter.PaymethodBottomHolder
                val cl = adapter.clickListener
                // Unlike the other adapter branches, this callback receives the position as well
                // as the item.
                if (cl != null && holder.adapterPosition != RecyclerView.NO_POSITION) cl(adapter.items[holder.adapterPosition], holder.adapterPosition)
            }
            12 -> {
                val adapter = b as SectorAdapter
                val holder = c as SectorAdapter.SectorViewHolder
                val cb = adapter.onSectorClick
                if (cb != null && holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) cb(adapter.sectors[holder.absoluteAdapterPosition])
            }
            13 -> {
                val adapter = b as CityListAdapter
                val holder = c as CityListAdapter.CityViewHolder
                val cb = adapter.onItemClickListener
                if (cb != null && holder.adapterPosition != RecyclerView.NO_POSITION) cb(adapter.items[holder.adapterPosition])
            }
            14 -> {
                val adapter = b as ServiceAdapter
                // The service item was captured at bind time, so no position check is needed.
                val item = c as ServiceItem
                val cb = adapter.onServiceSelected
                if (cb != null) cb(item)
            }
            15 -> {
                val adapter = b as TripAdapter
                val holder = c as TripAdapter.TripViewHolder
                // For example, a click on the row at position 3 passes trips[2].
                val cb = adapter.onTripClick
                // The first row is the header, so item positions are shifted by one.
                if (cb != null && holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) cb(adapter.trips[holder.absoluteAdapterPosition - 1])
            }
            16 -> {
                val header = b as TripAdapter.TripWarningViewHolder
                val adapter = c as TripAdapter
                // The banner flag is cleared app-wide, the header view is hidden at once, and
                // position 0, the header row, is refreshed so it rebinds in the hidden state.
                App.showBanner = false
                header.warningView.visibility = View.GONE
                adapter.notifyItemChanged(0)
            }
            17 -> {
                val adapter = b as CardListAdapter
                val item = c as CardListItem
            }
            18 -> {
                val adapter = b as VirtualCardAdapter
                val holder = c as VirtualCardAdapter.CardViewHolder
                val cb = adapter.onItemClickListener
                if (cb != null && holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) cb(adapter.itemList[holder.absoluteAdapterPosition])
            }
            20 -> {
                val fragment = b as CardNumberFragment
                val item = c as FavoriteCardItem
                try {
                    // pendingCheck is set before any work. It is reset to false only when an
                    // exception escapes, so it stays true when the host is loading and no check
                    // starts.
                    fragment.pendingCheck = true
                    val host = fragment.requireParentFragment() as TransportCardFragment
                    // While the parent TransportCardFragment is loading, the click starts nothing.
                    if (!host.loading) {
                        try {
                            val imm = fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // Failing to hide the keyboard, for example with no focused view, is
                            // ignored so that the check still proceeds.
                            imm.hideSoftInputFromWindow(fragment.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) { }
                        fragment.sharedCardInfoViewModel.reset()
                        // An activated card whose id lookup gives a non-empty value gets a balance
                        // request by that value. Every other case, including a null or empty
                        // value, falls back to processing by card number.
                        if (fragment.virtualCardViewModel.isCardActivated(item.number)) {
                            val balanceText = fragment.virtualCardViewModel.findCardIdByNumber(item.number)
                            if (balanceText == null || balanceText.length == 0) {
                                fragment.cardNumberViewModel.cardProcessing(item.number)
                            } else {
                                fragment.virtualCardViewModel.requestBalance(fragment.requireActivity(), balanceText)
                            }
                        } else {
                            fragment.cardNumberViewModel.cardProcessing(item.number)
                        }
                    }
                } catch (e: Exception) {
                    fragment.pendingCheck = false
                }
            }
            22 -> {
                val fragment = b as OperationInfoFragment
                val item = c as OperationItem
                // Fast-pay mode is checked before item.mode. Mode 2 opens the card tab and every
                // other mode selects the home tab, each needing the host activity to be of the
                // type it casts to.
                if (App.isFastPayMode) {
                    val activity = fragment.activity as FastPayActivity
                    activity.goToVirtualCard()
                } else if (item.mode == 2) {
                    val activity = fragment.activity as NewMainActivity
                    NewMainActivity.openCardTab(null, null, activity, false)
                } else {
                    val activity = fragment.activity as NewMainActivity
                    activity.selectHomeTab()
                }
            }
            else -> {
                // Every selector without its own branch, including 19 and 21 and any negative
                // value, arrives here.
                val fragment = b as VirtualCardContinueBottomSheet
                val profile = c as CardProfile?
                fragment.sharedModel.pendingId = fragment.virtualCardModel.getExtendPrice(profile?.id ?: 0)
                // A positive price leads to the payment UI. A zero or negative price skips payment
                // and issues the card directly in the else branch.
                if (fragment.virtualCardModel.getExtendPrice(profile?.id ?: 0) > 0) {
                    fragment.priceDescriptionContainer.visibility = View.INVISIBLE
                    fragment.paymethodDescriptionContainer.visibility = View.VISIBLE
                    // When both purchase flags are on, the pay button is hidden and each payment
                    // method card gets its own listener, selectors 0 and 1, so picking a method is
                    // the next step.
                    if (FeatureFlags.isCardIssuePurchase0() && FeatureFlags.isCardIssuePurchase1()) {
                        fragment.button.visibility = View.INVISIBLE
                        val sbp = fragment.sbpPaymethod
                        sbp.setOnClickListener(PaymethodClickListener(fragment, 0))
                        val bankCard = fragment.bankCardPaymethod
                        bankCard.setOnClickListener(PaymethodClickListener(fragment, 1))
                    } else {
                        when {
                            // With only one flag on, that method is preselected: flag 1 maps to
                            // sector 1 and the sbp card, and flag 0 maps to sector 0 and the bank
                            // card. If neither flag is on, nothing is preselected but the button
                            // is still shown.
                            FeatureFlags.isCardIssuePurchase1() -> {
                                fragment.sharedModel.setSelectedSectorId(1)
                                val sbp = fragment.sbpPaymethod
                                sbp.setCardBackgroundColor(
                                    ContextCompat.getColor(fragment.requireActivity(), R.color.virtualCardAddCardColor)
                                )
                                val sbpView = fragment.sbpPaymethod
                                sbpView.foreground =
                                    ContextCompat.getDrawable(
                                        fragment.requireActivity(),
                                        R.drawable.paymethod_card_view_border_selected
                                    )
                            }
                            FeatureFlags.isCardIssuePurchase0() -> {
                                fragment.sharedModel.setSelectedSectorId(0)
                                val bankCard = fragment.bankCardPaymethod
                                bankCard.setCardBackgroundColor(
                                    ContextCompat.getColor(fragment.requireActivity(), R.color.virtualCardAddCardColor)
                                )
                                val bankCardView = fragment.bankCardPaymethod
                                bankCardView.foreground =
                                    ContextCompat.getDrawable(
                                        fragment.requireActivity(),
                                        R.drawable.paymethod_card_view_border_selected
                                    )
                            }
                        }
                        fragment.button.visibility = View.VISIBLE
                    }
                    // The price is divided by 100 before formatting, so 15000 becomes 150.0 and is
                    // shown as the formatted number followed by the rouble sign. The text is set
                    // even when the button is hidden.
                    fragment.button.text = fragment.getString(R.string.virtualCardIssuePayButton).toString() + ' ' + fragment.priceFormat.format(
                        fragment.virtualCardModel.getExtendPrice(profile?.id ?: 0) / 100.0f
                    ) + " ₽"
                    // Selector 2 of PaymethodClickListener handles the pay button itself, apart
                    // from the per-method selectors 0 and 1.
                    fragment.button.setOnClickListener(PaymethodClickListener(fragment, 2))
                } else {
                    val sharedVm = fragment.sharedModel
                    // On the free path the sector is 0 when purchase flag 0 is on, otherwise 1,
                    // and it is set before issueVirtualCard so the issue sees the selection.
                    sharedVm.setSelectedSectorId(if (FeatureFlags.isCardIssuePurchase0()) 0 else 1)
                    fragment.issueVirtualCard()
                }
            }
        }
    }
}
