/*
 * Lets the user choose how to pay for a card, either by bank card or through a second button. It
 * reads the card's name and number from a view model shared with the activity and displays them.
 * Both buttons use the same click listener class, told apart by kind. If the number cannot be
 * displayed, it clears the shared selection and navigates away. In every case it ends the loading
 * indicator, either on the fast-pay activity or on the parent card fragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.ps55.omka.R
import java.util.regex.Pattern

class SelectPaymentFragment : InjectedFragmentX() {

    companion object {
        private const val defaultFlag = 0
    }

    private lateinit var cardName: TextView
    private lateinit var bankCardItem: View
    private lateinit var sbpItem: View

    /**
     * The view model is stored in the activity's store, so this fragment gets the same instance as
     * the activity and its other fragments.
     */
    private val sharedModelDelegate = createViewModelLazy(
        viewModelClass = SharedCardInfoViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    val sharedModel: SharedCardInfoViewModel
        get() = (sharedModelDelegate.value as SharedCardInfoViewModel)

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_select_payment,container,false)
        cardName = view.findViewById(R.id.cardName)
        // An empty name hides the field instead of showing a blank line.
        if (sharedModel.cardName.length > 0) {
            cardName.text = sharedModel.cardName
        } else {
            cardName.visibility = View.GONE
        }
        val cardNumber: TextView = view.findViewById(R.id.cardNumber)
        try {
            var t = sharedModel.cardNumber
            val p = Pattern.compile("...")
            val m = p.matcher(t)
            // Adds a space after each run of three characters, so "1234567" becomes "123 456 7".
            t = m.replaceAll("$0 ")
            cardNumber.text = t
        } catch (ignored: Exception) {
            try {
                // Resets the shared card, operation and sector before leaving the screen.
                sharedModel.lastCardId = null
                sharedModel.operationItem = null
                sharedModel.sectorId = null
                (requireActivity() as NewMainActivity).goToCardOrHome()
            } catch (ignored2: Exception) {
                // If even that navigation fails, the host falls back to splash or the virtual card.
                NewMainActivity.showSplashOrCard(requireActivity())
            }
        }
        bankCardItem = view.findViewById(R.id.bankCardButton)
        sbpItem = view.findViewById(R.id.sbpButton)
        bankCardItem.setOnClickListener(CardPaymentClickListener(this, 0))
        sbpItem.setOnClickListener(CardPaymentClickListener(this, 1))
        if (App.isFastPayActive) {
            (activity as FastPayActivity).hideLoading()
        } else {
            (requireParentFragment() as TransportCardFragment).handleLoadingEnd()
        }
        setHasOptionsMenu(true)
        return view
    }
}
