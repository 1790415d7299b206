/*
 * Runs the transport-card flow as one container fragment that swaps child screens into
 * R.id.content: card entry or scan, balance, operations history, tariff change, amount,
 * payment-method choice, purchase, payment, and the waiting and error screens. Each goTo method
 * launches on lifecycleScope, sets the toolbar type, stores the new child in its nullable field,
 * replaces the content with a tagged transaction, then sets the home button and title. Shared
 * state lives in the activity-scoped SharedCardInfoViewModel; the children fill it, and its
 * operation LiveData drives the moves after payment. handleBack finds the previous screen by
 * testing which child field is visible, in a fixed order. Most methods cast the host to
 * NewMainActivity, so another host makes them throw.
 */
package app.ui2

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.deeplink.LaunchArguments
import app.error.APIException
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui.AmountFragment
import app.ui.AttachCardFragment
import app.ui.CardBalanceFragment
import app.ui.CardListFragment
import app.ui.CardNfcFragment
import app.ui.CardNumberFragment
import app.ui.ChangeRateFragment
import app.ui.OperationInfoFragment
import app.ui.OperationListFragment
import app.ui.PayErrorFragment
import app.ui.PayFragment
import app.ui.PayWaitingFragment
import app.ui.PurchaseFragment
import app.ui.SelectPaymentFragment
import app.ui.TripsListFragment
import app.ui.VirtualCardFragment2
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.ScanActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.ps55.omka.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

class TransportCardFragment @JvmOverloads constructor(
    private val initialIntent: Intent? = null,
    private val launchArguments: LaunchArguments? = null,
    private val fromDeepLink: Boolean = false,
    private val fromScanFlow: Boolean = false,
    private val deepLinkCardNumber: String? = null,
    private val deepLinkActive : Boolean = false,
    private val deepLinkTitle : String? = null
) : Hilt_TransportCardFragment() {

    companion object {
        private const val deeplink = "transportcard"
    }

    /**
     * Runs VirtualCardLambda inside lifecycleScope, so the work is cancelled with the fragment's
     * lifecycle. animateBack is passed last in the constructor call, after cardTitle, even though
     * it is the third parameter here. Calling it with no arguments, as handleBack does from the
     * balance screen, passes every flag as false and both strings as null.
     */
    fun navigate(
        cardActive : Boolean = false,
        cardLocked : Boolean = false,
        animateBack : Boolean = false,
        cardNumber : String? = null,
        cardBlocked : Boolean = false,
        cardTitle : String? = null
    ) {
        lifecycleScope.launch {
            VirtualCardLambda(this@TransportCardFragment, cardActive, cardLocked, cardNumber, cardBlocked, cardTitle, animateBack).run()
        }
    }

    /**
     * Toolbar type codes passed to setToolbarType. Type 1 is used for card entry, scan, the
     * operations list and payment. Type 2 is used for balance, amount, tariff change, purchase and
     * payment-method choice.
     */
    val showMessage : Int = 1
    val toolbarTypeAmount : Int = 2

    /**
     * Both overlays are assigned in onCreateView. handleLoadingStart and handleLoadingEnd write to
     * them, so calling either of those before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadView : View
    private lateinit var loadViewBlue : View
    /**
     * Set by the first back press on the payment screen. It is cleared 3 seconds later, by a
     * second press, or in onPause, so only a second press inside that window leaves the payment.
     */
    var exitPending = false
    private val cardViewModel: TransportCardFragmentViewModel by viewModels()
    val sharedModel : SharedCardInfoViewModel by activityViewModels()
    private val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()

    /**
     * Each field holds the last instance of its screen, or null until that screen is first shown.
     * handleBack, handleLoadingStart and the visibility getters compare isVisible and isHidden on
     * these fields. The public ones can also be set from outside this class.
     */
    var attachFragment : CardNfcFragment? = null
    var cardFragment : OperationInfoFragment? = null
    private var selectPaymentFragment : SelectPaymentFragment? = null
    var balanceFragment : CardBalanceFragment? = null
    private var amountFragment : AmountFragment? = null
    private var changeRateFragment : ChangeRateFragment? = null
    var searchFragment : VirtualCardFragment2? = null
    var operationsListFragment : OperationListFragment? = null
    var cardNumberFragment : CardNumberFragment? = null
    var payFragment : PayFragment? = null
    private var purchaseFragment : PurchaseFragment? = null
    var helpFragment : PayWaitingFragment? = null
    var infoFragment : PayErrorFragment? = null
    private var cardListFragment : CardListFragment? = null
    var miscFragment : TripsListFragment? = null
    var attachCardFragment : AttachCardFragment? = null
    /**
     * True from handleLoadingStart's coroutine until handleLoadingEnd's. While it is true, back
     * from the balance screen of a linked card does nothing, and back on the attach-card screen is
     * ignored.
     */
    var loading = false


    /**
     * Which entry screen counts depends on the NFC flag. With hasNfcMode1, only attachCardFragment
     * is checked; without it, only cardNumberFragment. A visible screen of the other kind
     * therefore returns false.
     */
    val isCardScreenVisible: Boolean
        get() {
            if (FeatureFlags.hasNfcMode1()) {
                if (attachCardFragment != null) {
                    if (attachCardFragment!!.isVisible) return true
                }
            }
            if (!FeatureFlags.hasNfcMode1()) {
                if (cardNumberFragment != null) {
                    if (cardNumberFragment!!.isVisible) return true
                }
            }
            return false
        }

    /**
     * Casts to BaseActivity, so it throws if the fragment is detached. It passes 0 as the first
     * argument, as the other snackbar calls in this class do.
     */
    private fun showSnackbarMessage(message: String) {
        val activity = activity as BaseActivity
        activity.showSnackbar(0, message)
    }

    /**
     * With showAnimation true, the new screen enters without animation and the old one leaves with
     * slide_in_right. With false, it enters with slide_in_left and the old one leaves without
     * animation. The title is the "add" text when operationItem.type is 0, and the "change" text
     * otherwise.
     */
    fun goToAmountFragment(showAnimation: Boolean) {
        this.lifecycleScope.launch {
            setToolbarType(toolbarTypeAmount)
            amountFragment = AmountFragment()
            val transaction =
                childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                if (!showAnimation) R.anim.fragment_transition_slide_in_left else R.anim.fragment_transition_without_anim,
                if (showAnimation) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
            )
            transaction.replace(R.id.content, amountFragment!!, "amount_fragment")
            transaction.commit()
            setToolbarHomeButton(true)
            val activity = activity as NewMainActivity
            // Requires sharedModel.operationItem to be set before this call. If it is null, the !!
            // throws inside the coroutine, after the transaction has already been committed.
            val operationItem = sharedModel.operationItem!!
            NewMainActivity.updateToolbarTitle(
                getString(if (operationItem.type == 0) R.string.appBarTitleOperationAdd else R.string.appBarTitleOperationChange),
                null,
                activity,
                false
            )
        }
    }

    /**
     * Has two paths. When moving forward from a visible operation-info screen while the balance
     * fragment is still attached but hidden, it removes the info screen and shows the existing
     * balance fragment, keeping its state. In every other case it creates a new
     * CardBalanceFragment and replaces the content with it.
     */
    fun goToCardBalanceFragment(animateForward: Boolean) {
        this.lifecycleScope.launch {
            setToolbarType(toolbarTypeAmount)
            var shouldAddCardFragment = true
            if (animateForward && (cardFragment != null && cardFragment!!.isVisible) && (balanceFragment != null && balanceFragment!!.isHidden)) {
                shouldAddCardFragment = false

                val transaction =
                    childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_bottom)
                transaction.remove(cardFragment!!)
                transaction.show(balanceFragment!!)
                transaction.commit()
            }
            // Despite its name, this flag means "create a new balance fragment"; the reuse branch
            // above clears it.
            if (shouldAddCardFragment) {
                // Only a forward move passes sharedModel.lastCardId. A backward move, as from the
                // lists in handleBack, passes null.
                balanceFragment = CardBalanceFragment(if (animateForward) sharedModel.lastCardId else null)

                val transaction =
                    childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    if (!animateForward) R.anim.fragment_transition_slide_in_top else R.anim.fragment_transition_without_anim,
                    if (animateForward) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                )
                transaction.replace(R.id.content, balanceFragment!!, "balance_fragment")
                transaction.commit()
            }
            setToolbarHomeButton(true)
            val activity = activity as NewMainActivity
            NewMainActivity.updateToolbarTitle(
                getString(R.string.appBarTitleBalance),
                null,
                activity,
                false
            )
        }
    }

    /**
     * Forwards the intent's extras to AttachCardFragment, using an empty Bundle when the extras
     * are null. A null intent uses the no-argument fragment. With showSplash false, the screen
     * enters with slide_in_top; with true, it enters without animation and the old screen leaves
     * with slide_in_right.
     */
    fun goToScanFlow(data : Intent?, showSplash: Boolean) {
        this.lifecycleScope.launch {
            setToolbarType(showMessage)
            attachCardFragment = if (data != null) {
                AttachCardFragment(data.extras ?: Bundle())
            } else {
                AttachCardFragment()
            }

            val transaction =
                childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                if (!showSplash) R.anim.fragment_transition_slide_in_top else R.anim.fragment_transition_without_anim,
                if (!showSplash) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_right
            )
            transaction.replace(R.id.content, attachCardFragment!!, "attach_fragment")
            transaction.commit()
            // The up button is shown only in NFC mode 1. The same rule applies on the card-number
            // screen.
            setToolbarHomeButton(FeatureFlags.hasNfcMode1())
            val activity = activity as NewMainActivity
            activity.setTitleWithCity(getString(R.string.appBarTitleTransportCard))
        }
    }

    /**
     * Any exception while creating, committing or titling is swallowed and no message is shown.
     * handleBack also calls this method to reset a busy card-number screen by recreating it.
     */
    fun goToCardNumberFragment(showAnimation: Boolean) {
        this.lifecycleScope.launch {
            setToolbarType(showMessage)
            try {
                cardNumberFragment = CardNumberFragment()


                val transaction =
                    childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    if (!showAnimation) R.anim.fragment_transition_slide_in_top else R.anim.fragment_transition_without_anim,
                    if (!showAnimation) R.anim.fragment_transition_slide_in_bottom else R.anim.fragment_transition_without_anim
                )
                transaction.replace(R.id.content, cardNumberFragment!!, "card_number_fragment")
                transaction.commit()
                setToolbarHomeButton(FeatureFlags.hasNfcMode1())
                val activity = activity as NewMainActivity
                activity.setTitleWithCity(getString(R.string.appBarTitleTransportCard))
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Opens the tariff-change screen and uses the same animation rule as goToAmountFragment.
     * handleBack returns here from the amount screen when the operation type is not 0.
     */
    fun goToChangeRateFragment(showAnimation: Boolean) {
        this.lifecycleScope.launch {
            setToolbarType(toolbarTypeAmount)
            changeRateFragment = ChangeRateFragment()

            val transaction =
                childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                if (!showAnimation) R.anim.fragment_transition_slide_in_left else R.anim.fragment_transition_without_anim,
                if (showAnimation) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
            )
            transaction.replace(R.id.content, changeRateFragment!!, "change_rate_fragment")
            transaction.commit()
            setToolbarHomeButton(true)
            val activity = activity as NewMainActivity
            NewMainActivity.updateToolbarTitle(
                getString(R.string.appBarTitleOperationChange),
                null,
                activity,
                false
            )
        }
    }

    /**
     * Mirrors goToCardBalanceFragment. A forward move from a visible info screen reuses a hidden
     * list fragment; otherwise a new list is created for sharedModel.cardNumber. Exceptions are
     * swallowed.
     */
    fun goToOperationsListFragment(animateForward: Boolean) {
        this.lifecycleScope.launch {
            setToolbarType(showMessage)
            try {
                var shouldAddOperationListFragment = true
                if (animateForward && (cardFragment != null && cardFragment!!.isVisible) && (operationsListFragment != null && operationsListFragment!!.isHidden)) {
                    shouldAddOperationListFragment = false

                    val transaction =
                        childFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_right)
                    transaction.remove(cardFragment!!)
                    transaction.show(operationsListFragment!!)
                    transaction.commit()
                }
                if (shouldAddOperationListFragment) {
                    operationsListFragment = OperationListFragment(sharedModel.cardNumber)


                    val transaction =
                        childFragmentManager.beginTransaction()

                    transaction.setCustomAnimations(
                        if (!animateForward) R.anim.fragment_transition_slide_in_top else R.anim.fragment_transition_without_anim,
                        if (!animateForward) R.anim.fragment_transition_without_anim else R.anim.fragment_transition_slide_in_right
                    )

                    transaction.replace(R.id.content, operationsListFragment!!, "operations_list_fragment")

                    transaction.commit()
                }
                setToolbarHomeButton(true)
                val activity = activity as NewMainActivity
                // The subtitle is the card number with a space added after every group of three
                // characters. For example, "123456789" becomes "123 456 789 ", and "1234567"
                // becomes "123 456 7".
                NewMainActivity.updateToolbarTitle(
                    getString(R.string.appBarTitleOperationsHistory),
                    Pattern.compile("...").matcher(sharedModel.cardNumber).replaceAll("$0 "),
                    activity,
                    false
                )
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * First shows the loading overlay with switch false. If the created operation has a url, it
     * opens PayFragment with no up button. Otherwise it goes to the waiting screen. On success it
     * does not end the overlay; only the catch calls handleLoadingEnd.
     */
    fun goToPayFragment() {
        Logging.logger.log("TransportCard", "GoToPay", false)
        lifecycleScope.launch {
            handleLoadingStart(false)
            try {
                if (sharedModel.createdOperation?.url != null) {
                    Logging.logger.log("TransportCard", "GoToPay_fragmentBranch", false)

                    setToolbarType(showMessage)
                    payFragment = PayFragment()

                    val transaction =
                        childFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(
                        R.anim.fragment_transition_slide_in_left,
                        R.anim.fragment_transition_without_anim
                    )
                    transaction.replace(R.id.content, payFragment!!, "pay_fragment")
                    transaction.commit()
                    setToolbarHomeButton(false)
                    val activity = activity as NewMainActivity
                    NewMainActivity.updateToolbarTitle(
                        getString(R.string.appBarTitlePay),
                        null,
                        activity,
                        false
                    )

                } else {
                    Logging.logger.log("TransportCard", "GoToPay_completeBranch", false)

                    // no payment page: the operation is completed without the pay screen
                    lifecycleScope.launch {
                        goToPayWaitingFragment()
                    }
                }
            } catch (ignored: Exception) {
                handleLoadingEnd()
            }
        }
    }

    /**
     * Requires sharedModel.operationItem. A null value throws inside the try and is passed to
     * handleError.
     */
    fun goToPurchaseFragment() {
        lifecycleScope.launch {
            setToolbarType(toolbarTypeAmount)
            try {
                purchaseFragment = PurchaseFragment()


                val transaction =
                    childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.fragment_transition_slide_in_left,
                    R.anim.fragment_transition_without_anim
                )
                transaction.replace(R.id.content, purchaseFragment!!, "purchase_fragment")
                transaction.commit()
                setToolbarHomeButton(true)
                val activity = activity as NewMainActivity
                NewMainActivity.updateToolbarTitle(
                    getString(if (sharedModel.operationItem!!.type == 0) R.string.appBarTitleOperationAdd else R.string.appBarTitleOperationChange),
                    null,
                    activity,
                    false
                )
            } catch (e: Exception) {
                // Catching Exception also catches the cancellation of this coroutine. The isActive
                // check stops a cancelled launch from reporting an error snackbar.
                if (coroutineContext.isActive)
                    handleError(e)
            }
        }
    }

    /**
     * Decides between the payment-method screen and purchase, and sets isRefreshing on the way. A
     * null sectorId counts as non-zero. For example, with isCardPurchase2 on, sectorId null and
     * both isCardPurchase0 and isCardPurchase1 off, it goes to purchase with isRefreshing true.
     * With isCardPurchase2 off, it goes to purchase with isRefreshing false.
     */
    fun goToSelectPaymentFragment(animateForward: Boolean) {
        sharedModel.isRefreshing = false
        if (FeatureFlags.isCardPurchase2() && (sharedModel.sectorId == null || sharedModel.sectorId != 0)) {

            if (FeatureFlags.isCardPurchase0() || FeatureFlags.isCardPurchase1()) {
                lifecycleScope.launch {
                    setToolbarType(toolbarTypeAmount)
                    try {
                        selectPaymentFragment = SelectPaymentFragment()



                        val transaction =
                            childFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(
                            if (!animateForward) R.anim.fragment_transition_slide_in_left else R.anim.fragment_transition_without_anim,
                            if (animateForward) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim
                        )
                        transaction.replace(R.id.content, selectPaymentFragment!!, "select_payment_fragment")
                        transaction.commit()
                        setToolbarHomeButton(true)
                        val activity = activity as NewMainActivity
                        NewMainActivity.updateToolbarTitle(
                            getString(R.string.appBarTitleSelectPaymethod),
                            null,
                            activity,
                            false
                        )
                    } catch (e: Exception) {
                        if (coroutineContext.isActive)
                            handleError(e)
                    }
                }
            } else {
                // Set only on this path. Every other path leaves the false value written at the
                // top of the method.
                sharedModel.isRefreshing = true
                goToPurchaseFragment()
            }
        } else goToPurchaseFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The model is activity-scoped, so it is reset here. Otherwise card and operation data
        // from an earlier visit would leak into this flow.
        sharedModel.reset()


        val viewLayout =
            inflater.inflate(R.layout.activity_transport_card, container, false)
        loadView = viewLayout.findViewById(R.id.loadView)
        loadViewBlue = viewLayout.findViewById(R.id.loadViewBlue)
        val v: View = viewLayout.findViewById(R.id.root)

        // Chooses the first screen. A deep link wins over launchArguments, and launchArguments win
        // over the default entry screen.
        if (fromDeepLink) {
            navigate(
                cardLocked = fromScanFlow,
                cardNumber = deepLinkCardNumber,
                cardBlocked = deepLinkActive,
                cardTitle = deepLinkTitle
            )
        } else if (launchArguments != null) {


            sharedModel.reset()
            // Copies the card and the prepared operation from the launch arguments before
            // goToPayFragment reads createdOperation.url.
            sharedModel.cardNumber = launchArguments.cardNumber
            sharedModel.cardName = launchArguments.cardName
            sharedModel.isLinked = launchArguments.isLinked
            sharedModel.isAttached = launchArguments.isAttached
            sharedModel.operationItem = launchArguments.operation
            sharedModel.createdOperation = launchArguments.createdOperation
            goToPayFragment()
        } else {
            if (FeatureFlags.hasNfcMode1()) {
                goToScanFlow(initialIntent, false)
            } else {
                goToCardNumberFragment(false)
            }
        }
        // The created operation's status, as the waiting screen polls it: paid goes to the reader
        // screen, titled by the operation, to be written to the card (a virtual card's, mode 2, to
        // its balance, as in fast pay), 100 to the error screen, 200 to the balance.
        sharedModel.operation.observe(viewLifecycleOwner) { operation ->
            if (operation != null) when (operation.status) {
                // Each handled status first cancels the waiting screen's timer. Any other status
                // opens the waiting screen only when it isn't already visible, so repeated updates
                // do not recreate it.
                1 -> { helpFragment?.cancelTimer(); if (operation.mode == 2) goToCardBalanceFragment(true) else lifecycleScope.launch { GoToAttachCardContinuation(this@TransportCardFragment)() } }
                100 -> { helpFragment?.cancelTimer(); goToPayErrorFragment() }
                200 -> { helpFragment?.cancelTimer(); goToCardBalanceFragment(true) }
                else -> if (helpFragment?.isVisible != true) goToPayWaitingFragment()
            }
        }

        // Needed so that onOptionsItemSelected receives the toolbar's home clicks.
        setHasOptionsMenu(true)
        val activity = requireActivity() as NewMainActivity
        activity.loadingEnd()
        return viewLayout
    }

    /**
     * The up arrow (android.R.id.home) is routed to handleBack. The method still returns super's
     * result rather than reporting the click as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            handleBack()
        }
        return result
    }

    /**
     * Clears the pending double-back exit on the payment screen and the attach-card screen, and
     * hides their snackbar, so a press after resuming starts a new 3-second window. Exceptions,
     * such as requireActivity failing while detached, are ignored.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (payFragment != null) {
                if (payFragment!!.isVisible) {
                    exitPending = false
                    val activity = requireActivity() as NewMainActivity
                    activity.hideSnackbar()
                }
            }
            if (attachCardFragment != null) {
                if (attachCardFragment!!.isVisible) {
                    attachCardFragment?.exitPending = false
                    val activity = requireActivity() as NewMainActivity
                    activity.hideSnackbar()
                }
            }
        } catch(ignore: Exception) {}
    }

    /**
     * Called by handleError for status codes 4 and 5, after SessionStore.clearSession.
     */
    fun resetMainNav() {
        NewMainActivity.showSplash(activity as NewMainActivity)
    }

    /**
     * Hides both overlays and clears loading inside a coroutine, so it can be called from any
     * screen's callback. Only one of the two overlays is ever visible.
     */
    fun handleLoadingEnd() {
        Logging.logger.log("LOADING_TR", "END", false)

        lifecycleScope.launch {

            loading = false
            loadView.visibility = View.GONE
            loadViewBlue.visibility = View.GONE
        }
    }

    /**
     * Picks the overlay. If balance, amount, tariff change, purchase, waiting, error or trips is
     * visible and switch is false, the blue overlay is shown. In every other case the plain
     * overlay is shown. For example, balance visible with switch false shows blue, while balance
     * visible with switch true shows plain.
     */
    fun handleLoadingStart(switch: Boolean) {
        Logging.logger.log("LOADING_TR", "START", false)

        lifecycleScope.launch {
            loading = true

            if ((balanceFragment != null && balanceFragment!!.isVisible) || (amountFragment != null && amountFragment!!.isVisible) || (changeRateFragment != null && changeRateFragment!!.isVisible) || (purchaseFragment != null && purchaseFragment!!.isVisible) || (helpFragment != null && helpFragment!!.isVisible) || (infoFragment != null && infoFragment!!.isVisible) || (miscFragment != null && miscFragment!!.isVisible)) {
                if (!switch) {
                    loadViewBlue.visibility = View.VISIBLE
                    loadView.visibility = View.GONE
                    return@launch
                }
            }
            loadView.visibility = View.VISIBLE
            loadViewBlue.visibility = View.GONE
        }
    }

    /**
     * Hides the keyboard, then tests the screens in order. The first match navigates and returns,
     * except the purchase branch that goes to payment-method choice, which falls through to the
     * later checks. Only the waiting, error and trips screens reach returnToStart at the end.
     */
    fun handleBack() {
            try {
                val imm =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireActivity().currentFocus?.windowToken, 0)
            } catch (ignore: Exception) {
            }
            // When the search screen's restoreEnabled is true, the card screen is reopened with a
            // back animation. Otherwise the app switches to the home tab.
            if (searchFragment != null && searchFragment!!.isVisible) {
                val isMifareReading = searchFragment?.getVirtualCardViewModel()?.restoreEnabled?.value ?: false
                if (isMifareReading) {
                    navigate(animateBack = true)
                } else {
                    (activity as NewMainActivity).selectHomeTab()
                }
                return
            }
            // A busy card-number screen (loading or restoreEnabled) is reset by recreating it. In
            // NFC mode 1 it goes to scan. Without NFC mode 1 and not busy, it falls through to the
            // block below, matches nothing there and returns, so the press has no effect.
            if (cardNumberFragment != null && cardNumberFragment!!.isVisible) {
                val fragment = cardNumberFragment
                val isBusy = fragment != null &&
                        (fragment.cardNumberViewModel.loading.value == true ||
                                fragment.virtualCardViewModel.restoreEnabled.value == true)
                if (isBusy) {
                    goToCardNumberFragment(false)
                    return
                }
                if (FeatureFlags.hasNfcMode1()) {
                    goToScanFlow(null,true)
                    return
                }
            }
            // From the balance screen: an attached card goes back to the card screen, a linked
            // card goes to scan unless loading is true, and any other card goes to card-number
            // entry.
            if (balanceFragment != null && balanceFragment!!.isVisible) {
                if (sharedModel.isAttached) {
                    navigate()
                } else if (sharedModel.isLinked) {
                    if (!loading) goToScanFlow(null,false)
                } else {
                    goToCardNumberFragment(false)
                }
                return
            }
            if (changeRateFragment != null && changeRateFragment!!.isVisible) {
                goToCardBalanceFragment(true)
                return
            }
            if (amountFragment != null && amountFragment!!.isVisible) {
                if (sharedModel.operationItem != null && sharedModel.operationItem!!.type == 0) {
                    goToCardBalanceFragment(true)
                } else {
                    goToChangeRateFragment(true)
                }
                return
            }
            // Mirrors the forward choice in goToSelectPaymentFragment. Otherwise it goes back to
            // amount entry when min differs from max, and skips amount entry for a fixed amount
            // (min equal to max). With min 100 and max 100 and type 0, it goes to balance.
            if (purchaseFragment != null && purchaseFragment!!.isVisible) {
                if (FeatureFlags.isCardPurchase2() &&
                    (FeatureFlags.isCardPurchase0() || FeatureFlags.isCardPurchase1()) &&
                    (sharedModel.sectorId == null || sharedModel.sectorId != 0)
                ) {
                    // no return here: the checks below still run
                    goToSelectPaymentFragment(true)
                } else {
                    if (sharedModel.operationItem != null && sharedModel.operationItem!!.type == 0) {
                        if (sharedModel.operationItem?.min != sharedModel.operationItem?.max) {
                            goToAmountFragment(true)
                        } else goToCardBalanceFragment(true)
                    } else {
                        if (sharedModel.operationItem?.min != sharedModel.operationItem?.max) {
                            goToAmountFragment(true)
                        } else goToChangeRateFragment(true)
                    }
                    return
                }
            }
            // Uses the same mapping as the purchase branch. Amount entry is shown only for a
            // range; a fixed amount goes to balance for type 0 and to tariff change for any other
            // type.
            if (selectPaymentFragment != null && selectPaymentFragment!!.isVisible) {
                if (sharedModel.operationItem != null && sharedModel.operationItem!!.type == 0) {
                    if (sharedModel.operationItem?.min != sharedModel.operationItem?.max) {
                        goToAmountFragment(true)
                    } else goToCardBalanceFragment(true)
                } else {
                    if (sharedModel.operationItem?.min != sharedModel.operationItem?.max) {
                        goToAmountFragment(true)
                    } else goToChangeRateFragment(true)
                }
                return
            }
            // This block runs only when none of the trips, error and waiting screens is visible.
            // It always returns, so returnToStart is reached only from those three screens.
            if (!(miscFragment != null && miscFragment!!.isVisible) &&
                !(infoFragment != null && infoFragment!!.isVisible) &&
                !(helpFragment != null && helpFragment!!.isVisible)
            ) {
                // From either list, goes back to a newly created balance screen with the backward
                // animation and a null card id.
                if ((cardListFragment != null && cardListFragment!!.isVisible) ||
                    (operationsListFragment != null && operationsListFragment!!.isVisible)
                ) {
                    goToCardBalanceFragment(false)
                    return
                }
                // From the info screen, a hidden balance fragment is shown again through the reuse
                // path. Otherwise it goes forward to the operations list.
                if (cardFragment != null && cardFragment!!.isVisible) {
                    if (balanceFragment != null && balanceFragment!!.isHidden) {
                        goToCardBalanceFragment(true)
                    } else {
                        goToOperationsListFragment(true)
                    }
                    return
                }
                // While loading is true the press is ignored. Otherwise the first press arms
                // exitPending with a snackbar, and a second press within 3 seconds cancels the
                // fragment's countdown and switches to the home tab.
                if (attachCardFragment != null && attachCardFragment!!.isVisible) {
                    if (!loading) {
                        val fragment = attachCardFragment
                        if (fragment != null) {
                            try {
                                // a second back press within 3 seconds leaves the screen
                                if (fragment.exitPending) {
                                    fragment.exitPending = false
                                    (fragment.requireActivity() as BaseActivity).hideSnackbar()
                                    try {
                                        fragment.countDownTimer?.cancel()
                                    } catch (ignore: Exception) {
                                    }
                                    (fragment.activity as NewMainActivity).selectHomeTab()
                                } else {
                                    fragment.exitPending = true
                                    val activity = fragment.activity as NewMainActivity
                                    activity.showSnackbar(0, fragment.getString(R.string.snackbarAttachCardExit))
                                    // The delayed reset runs on the main looper even if the screen
                                    // has changed meanwhile, and it only clears the flag.
                                    Handler(Looper.getMainLooper())
                                        .postDelayed({ fragment.exitPending = false }, 3000L)
                                }
                            } catch (ignore: Exception) {
                            }
                        }
                    }
                    return
                }
                // Back first walks the payment page's WebView history. Only when there is no
                // history does the double-press exit apply. The exit leads to the entry screen for
                // the current NFC mode.
                if (payFragment != null && payFragment!!.isVisible) {
                    val webView: WebView? = payFragment?.webView
                    if (webView != null && webView.canGoBack()) {
                        try {
                            payFragment?.webView?.goBack()
                        } catch (ignore: Exception) {
                        }
                    } else {
                        // a second back press within 3 seconds leaves the payment
                        if (exitPending) {
                            exitPending = false
                            (requireActivity() as BaseActivity).hideSnackbar()
                            if (FeatureFlags.hasNfcMode1()) {
                                goToScanFlow(null, false)
                            } else {
                                goToCardNumberFragment(false)
                            }
                            return
                        }
                        exitPending = true
                        val message = getString(R.string.snackbarPayExit)
                        (activity as BaseActivity).showSnackbar(0, message)
                        Handler(Looper.getMainLooper())
                            .postDelayed({ exitPending = false }, 3000L)
                    }
                }
                // Returns even when no screen in the block matched.
                return
            }
            returnToStart()
        }

    /**
     * Stops the waiting screen's timer before leaving, then opens scan in NFC mode 1 or
     * card-number entry otherwise.
     */
    private fun returnToStart() {
        if (helpFragment != null) helpFragment!!.cancelTimer()
        if (FeatureFlags.hasNfcMode1()) {
            goToScanFlow(null,false)

        } else {
          goToCardNumberFragment(false)
        }
    }

    val isPayFragmentVisible: Boolean
        get() {
            return if (payFragment != null) {
                payFragment!!.isVisible

            } else {
                false
            }
        }

    /**
     * Ends loading first. The connection counts as working only if the active network reports both
     * the INTERNET and VALIDATED capabilities. Null capabilities, or any exception during the
     * check, leave connectionOk false and show the connection message whatever the exception is.
     * Non-API exceptions on a working connection get the generic message.
     */
    fun handleError(exception: Exception) {
        handleLoadingEnd()
        var connectionOk = false
        try {
            val connectivityManager = App.state.context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val nwCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (nwCapabilities != null
                &&
                nwCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                &&
                nwCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            )
                connectionOk = true
        } catch (e: Exception) {
            Logging.logger.log("INTERNET CHECK", "EXCEPTION", false)
        }
        if (!connectionOk) showSnackbarMessage(
            getString(R.string.snackbarErrorConnection)
        ) else if (exception is APIException) {
            // Each status code maps to its own message. For 100..199 the code minus 100 is added
            // as minutes to the current time, and that time fills the message. For example, 130 at
            // 10:00 shows 10:30 in "dd.MM.yyyy HH:mm" form. A code of 100 shows the current time.
            val statusCode = exception.statusCode
            if (statusCode == -2) {
                showSnackbarMessage(getString(R.string.snackbarErrorConnection))
            } else if (statusCode == 2) {
                (activity as BaseActivity).showErrorSnackbar()
            } else if ((statusCode == 4) || (statusCode == 5)) {
                // Status codes 4 and 5 clear the stored session and return the app to its splash
                // screen through resetMainNav, instead of showing a snackbar.
                SessionStore.clearSession()
                resetMainNav()
            } else if (statusCode == 3) {
                showSnackbarMessage(
                    getString(R.string.snackbarError003)
                )
            } else if (statusCode == 7) {
                showSnackbarMessage(
                    getString(R.string.snackbarError007)
                )
            } else if (statusCode == 8) {
                showSnackbarMessage(
                    getString(R.string.snackbarError008)
                )
                // Status code 8 clears the cached values in CryptoUtils as well as showing its
                // message.
                CryptoUtils.cachedValue = null
                CryptoUtils.secretKey = null
            } else if (statusCode in 100..199) {
                (activity as BaseActivity).showSnackbar(
                    0, String.format(
                        getString(R.string.snackbarError1XX),
                        SimpleDateFormat("dd.MM.yyyy HH:mm").format(
                            Calendar.getInstance()
                                .apply { add(Calendar.MINUTE, statusCode - 100) }.time)))
            } else if (statusCode == 500) {
                showSnackbarMessage(
                    getString(R.string.snackbarError500)
                )
            } else if (statusCode == 503) {
                showSnackbarMessage(
                    getString(R.string.snackbarError503)
                )
            } else if (statusCode == -23) {
                showSnackbarMessage(
                    getString(R.string.snackbarMifareUnsupported)
                )
            } else {
                showSnackbarMessage(
                    getString(R.string.snackbarErrorException)
                )
            }

        } else {
            showSnackbarMessage(getString(R.string.snackbarErrorException))
        }
    }

    val isCardNumberFragmentVisible: Boolean
        get() = if (cardNumberFragment != null) {
            cardNumberFragment!!.isVisible
        } else {
            false
        }

    /**
     * Does nothing unless the card-number screen has been created, or when the scanned extra is
     * null or empty. The number is spaced the same way as the history subtitle, so "1234567890"
     * becomes "123 456 789 0".
     */
    fun fillCardNumberFromScan(data: Intent) {
        val fragment = cardNumberFragment
        if (fragment != null) {
            val cardNumber = data.getStringExtra(ScanActivity.cardNumberTag)
            if (!(cardNumber == null || cardNumber.isEmpty())) {
                val editCardNumber = Pattern.compile("...").matcher(cardNumber).replaceAll("$0 ")
                fragment.cardNumberEditText.setText(editCardNumber)
            }
        }
    }

    /**
     * Logs the value, then toggles the up arrow on the host. The cast throws when the fragment is
     * detached or the host is not NewMainActivity.
     */
    fun setToolbarHomeButton(hasButton: Boolean) {
        Logging.logger.log("setToolbarHomeButton", hasButton.toString(), false)
        val activity = activity as NewMainActivity
        activity.setHomeAsUpEnabled(hasButton)
    }

    /**
     * Passes the type code (1 or 2 in this class) to the host with null as its second argument.
     * Every goTo method calls this first, inside its coroutine.
     */
    fun setToolbarType(type: Int) {
        Logging.logger.log("setToolbarType", type.toString(), false)
        val activity = activity as NewMainActivity
        activity.setToolbarType(type, null)
    }
}
