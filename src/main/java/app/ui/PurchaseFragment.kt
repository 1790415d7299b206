/*
 * Shows a purchase screen for one transport card: it reads the card, tariff, amount and refresh
 * state from the activity-wide card view model and a payment method list from the fragment's own
 * view model, then sets which payment controls are visible. onCreateView inflates the layout,
 * reads the saved payment method for the current region group from shared preferences and starts
 * loading payment methods when needed. It finds the views, fills in the card and tariff text, and
 * wires click and LiveData observers. bindPaymethod then redraws the selected payment method row,
 * either a saved card or the new card option.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.prefs.CardBrandResolver
import app.prefs.DateUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import androidx.core.content.ContextCompat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PurchaseFragmentViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.ps55.omka.R

/**
 * Most view fields are lateinit and are assigned in onCreateView, so they must not be read before
 * that method has set them.
 */
class PurchaseFragment : InjectedFragmentR() {
    companion object {
        const val INITIAL_STATE = 0
    }

    lateinit var childManager: FragmentManager
    lateinit var cardName: TextView
    lateinit var cardNumber: TextView
    lateinit var checkBoxDivider: View
    lateinit var paymethodControlFlag: ImageView
    var pendingItem: PaymethodsBottomSheet? = null
    lateinit var priceText: TextView
    lateinit var paymethodIcon: ImageView
    lateinit var paymethodNumber: TextView
    lateinit var paymethodNumberOnly: TextView
    lateinit var paymethodExpdate: TextView
    lateinit var paymethodNewCard: TextView
    lateinit var rememberCheckBox: CheckBox
    lateinit var paymethodDivider: View
    lateinit var rateTextDivider: View
    lateinit var payText: TextView
    lateinit var paymethodView: View
    lateinit var sbpPaymethod: View
    lateinit var bankCardPayment: View
    /**
     * The pattern "#.##" with US symbols gives a dot separator, at most two fraction digits and no
     * trailing zeros, so 15.5 prints as "15.5" and 15.0 as "15".
     */
    val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    lateinit var rootView: View
    var isRestored = false
    lateinit var sectorTitle: TextView
    lateinit var rateText: TextView
    lateinit var paymethodChangeView: FrameLayout
    lateinit var warningText: TextView
    /**
     * Stays -1 until bindPaymethod stores the index of the method being shown.
     */
    var selectedIndex = -1
    val paymethodList = ArrayList<PaymethodItem>()

    /**
     * Scoped to this fragment and holds the payment method, loading, profile, card-created and
     * ready LiveData that are observed below.
     */
    val purchaseViewModel: PurchaseFragmentViewModel by viewModels()
    /**
     * Shared with the host activity, so the card number, operation and sectorId come from whatever
     * the activity or earlier screens stored there.
     */
    val cardInfoViewModel: SharedCardInfoViewModel by activityViewModels()

    /**
     * A non-null item draws a saved card row, and null draws the new card row. The non-null path
     * throws if the item's name or expdate is null.
     */
    fun bindPaymethod(paymethodItem: PaymethodItem?, index: Int) {
        if (paymethodItem != null) {
            // A return of 0 means no icon is known for this name, so the icon is made invisible
            // but still keeps its space in the layout.
            val resolveIcon = CardBrandResolver.getIconRes(paymethodItem.name)
            if (resolveIcon != 0) {
                paymethodIcon.visibility = View.VISIBLE
                paymethodIcon.setImageDrawable(ContextCompat.getDrawable(requireActivity(), resolveIcon))
            } else {
                paymethodIcon.visibility = View.INVISIBLE
            }
            var maskedPan: String = paymethodItem.name!!
            // Widen the mask until the number has 16 characters
            while (maskedPan.length < 16 && maskedPan.contains("*")) {
                maskedPan = maskedPan.replaceFirst("*", "**")
            }
            // Each full run of four characters gets a trailing space, so "4276********1234" shows
            // as "4276 **** **** 1234 ". Any last group shorter than four is left unchanged.
            paymethodNumber.text = Regex("....").replace(maskedPan, "$0 ")
            paymethodNumberOnly.text = Regex("....").replace(maskedPan, "$0 ")
            // With an expiry date, the layout shows the number with the date. Without one, it
            // shows only the number-only view.
            if (paymethodItem.expdate!!.length > 0) {
                paymethodExpdate.text = DateUtils.convertDateFormat(paymethodItem.expdate, DateUtils.DatePatterns.SERVER_UP_TO_MOUNTH, DateUtils.DatePatterns.APP_EXPDATE)
                paymethodExpdate.visibility = View.VISIBLE
                paymethodNumber.visibility = View.VISIBLE
                paymethodNumberOnly.visibility = View.GONE
            } else {
                paymethodExpdate.text = ""
                paymethodExpdate.visibility = View.INVISIBLE
                paymethodNumber.visibility = View.INVISIBLE
                paymethodNumberOnly.visibility = View.VISIBLE
            }
            // A saved card cannot be remembered again, so the remember option is hidden and
            // unchecked. This keeps it from carrying over from the new card row.
            checkBoxDivider.visibility = View.GONE
            rememberCheckBox.visibility = View.GONE
            rememberCheckBox.isChecked = false
            paymethodNewCard.visibility = View.GONE
        } else {
            // The remember option for a new card needs the feature flag and a positive sectorId. A
            // null sectorId throws here.
            checkBoxDivider.visibility = if (FeatureFlags.isCardPurchase1() && cardInfoViewModel.sectorId!! > 0) View.VISIBLE else View.GONE
            rememberCheckBox.visibility = if (FeatureFlags.isCardPurchase1() && cardInfoViewModel.sectorId!! > 0) View.VISIBLE else View.GONE
            paymethodNumber.visibility = View.INVISIBLE
            paymethodExpdate.visibility = View.INVISIBLE
            paymethodNewCard.visibility = View.VISIBLE
            paymethodIcon.visibility = View.VISIBLE
            paymethodIcon.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_new_card))
        }
        selectedIndex = index
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_purchase, container, false)
        childManager = childFragmentManager
        rootView = v.rootView
        sbpPaymethod = v.findViewById(R.id.sbpPayment)
        bankCardPayment = v.findViewById(R.id.bCardPayment)
        val savedPaymethod = Ref.ObjectRef<String>()
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
        // Mode 0 opens the private preferences file for this region group. A missing "paymethod"
        // key gives "", and the holder object passes the value on to the payment methods observer.
        savedPaymethod.element = App.context.getSharedPreferences(regionalSettingsGroupName, 0).getString("paymethod", "")!!
        // Payment methods load only when not refreshing and sectorId is not 0. A null sectorId
        // also passes this check.
        if (!cardInfoViewModel.isRefreshing && cardInfoViewModel.sectorId != 0) {
            purchaseViewModel.loadPaymethods()
            // The observer is tied to viewLifecycleOwner, so LiveData delivers only once the view
            // is started. That happens after this method has assigned the views that bindPaymethod
            // uses.
            purchaseViewModel.paymethods.observe(viewLifecycleOwner, androidx.room.DispatchAdapter(7, this, savedPaymethod))
        }
        paymethodView = v.findViewById(R.id.paymethod)
        // When refreshing with a nonzero sector, the fast payment option is shown instead of the
        // bank card block.
        if (cardInfoViewModel.isRefreshing && cardInfoViewModel.sectorId != 0) {
            paymethodView.visibility = View.VISIBLE
            sbpPaymethod.visibility = View.VISIBLE
            bankCardPayment.visibility = View.GONE
        } else {
            sbpPaymethod.visibility = View.GONE
        }
        // A sector of 0 hides all three payment blocks and overrides the branch above.
        if (cardInfoViewModel.sectorId == 0) {
            sbpPaymethod.visibility = View.GONE
            bankCardPayment.visibility = View.GONE
            paymethodView.visibility = View.GONE
        }
        paymethodIcon = v.findViewById(R.id.paymethodIcon)
        paymethodControlFlag = v.findViewById(R.id.controlFlag)
        paymethodNumber = v.findViewById(R.id.paymethodNumber)
        paymethodNumberOnly = v.findViewById(R.id.paymethodNumberOnly)
        paymethodExpdate = v.findViewById(R.id.paymethodExpdate)
        paymethodDivider = v.findViewById(R.id.paymethodDivider)
        paymethodNewCard = v.findViewById(R.id.paymethodNewCard)
        rateTextDivider = v.findViewById(R.id.rateTextDivider)
        paymethodChangeView = v.findViewById(R.id.paymethodChangeView)
        paymethodControlFlag.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_expand_more_city))
        sectorTitle = v.findViewById(R.id.sectorTitle)
        // A title appears only when more than one check result exists. The name comes from the
        // last sector item whose sector equals lastCardId. If none match, the title is visible but
        // keeps its layout text.
        if (cardInfoViewModel.checkResults.keys.size > 1) {
            for (cardSectorItem: CardSectorItem in FeatureFlags.getCardSectors()) {
                if (cardSectorItem.sector == cardInfoViewModel.lastCardId) {
                    sectorTitle.text = cardSectorItem.name
                }
            }
            sectorTitle.visibility = View.VISIBLE
        } else {
            sectorTitle.visibility = View.GONE
        }
        cardName = v.findViewById(R.id.titleCardName)
        cardNumber = v.findViewById(R.id.titleCardNumber)
        rateText = v.findViewById(R.id.rateText)
        warningText = v.findViewById(R.id.warningText)
        rememberCheckBox = v.findViewById(R.id.rememberCheckBox)
        checkBoxDivider = v.findViewById(R.id.rememberTopDivider)
        payText = v.findViewById(R.id.payText)
        priceText = v.findViewById(R.id.priceText)
        // The payment method row can only be changed when not refreshing.
        if (!cardInfoViewModel.isRefreshing) {
            paymethodChangeView.setOnClickListener(ButtonClickHandler(this, 0))
        }
        // Any exception here, such as a null operationItem or sectorId reached through "!!",
        // clears the card selection in the shared model and leaves the screen. If leaving fails,
        // showSplashOrCard is used instead.
        try {
            rememberCheckBox.setOnCheckedChangeListener(RememberCardListener())
            // Groups the card number in threes: "123456789" shows as "123 456 789 ".
            cardNumber.text = Regex("...").replace(cardInfoViewModel.cardNumber, "$0 ")
            if (cardInfoViewModel.cardName.isNullOrEmpty()) {
                cardName.visibility = View.GONE
            } else {
                cardName.text = cardInfoViewModel.cardName
            }
            rateText.text = cardInfoViewModel.operationItem!!.description
            // Operation type 1 shows the warning and the change label. Other types show the add
            // label, and a positive sectorId then replaces either label with the pay label.
            if (cardInfoViewModel.operationItem!!.type == 1) {
                warningText.visibility = View.VISIBLE
                payText.text = getString(R.string.cardChange)
            } else {
                warningText.visibility = View.GONE
                payText.text = getString(R.string.cardAdd)
            }
            if (cardInfoViewModel.sectorId!! > 0) {
                payText.text = getString(R.string.cardPay)
            }
            // The amount is sectorId divided by 100. For example, 1550 shows as "15.5 ₽".
            priceText.text = amountFormat.format(cardInfoViewModel.sectorId!! / 100.0f) + " ₽"
            // A sectorId of zero or less leaves no payment to choose, so every payment method and
            // remember control is hidden.
            if (cardInfoViewModel.sectorId!! <= 0) {
                paymethodControlFlag.visibility = View.GONE
                paymethodChangeView.visibility = View.GONE
                paymethodView.visibility = View.GONE
                rateTextDivider.visibility = View.GONE
                checkBoxDivider.visibility = View.GONE
                rememberCheckBox.visibility = View.GONE
            }
        } catch (e: Exception) {
            try {
                val model = cardInfoViewModel
                model.lastCardId = null
                model.operationItem = null
                model.sectorId = null
                (requireActivity() as NewMainActivity).goToCardOrHome()
            } catch (e2: Exception) {
                NewMainActivity.showSplashOrCard(requireActivity())
            }
        }
        // Set after the try block, so the pay button handler and the four observers are wired
        // whether or not the fallback path ran.
        payText.setOnClickListener(ButtonClickHandler(this, 1))
        purchaseViewModel.isLoading.observe(viewLifecycleOwner, LiveDataObserver(this, 0))
        purchaseViewModel.profile.observe(viewLifecycleOwner, LiveDataObserver(this, 1))
        purchaseViewModel.cardCreated.observe(viewLifecycleOwner, LiveDataObserver(this, 2))
        purchaseViewModel.ready.observe(viewLifecycleOwner, LiveDataObserver(this, 3))
        // While refreshing, the remember option is hidden and unchecked, whatever the feature flag
        // and sector checks above decided.
        if (cardInfoViewModel.isRefreshing) {
            checkBoxDivider.visibility = View.GONE
            rememberCheckBox.visibility = View.GONE
            rememberCheckBox.isChecked = false
            paymethodNewCard.visibility = View.GONE
            checkBoxDivider.visibility = View.GONE
        }
        setHasOptionsMenu(true)
        return v
    }
}
