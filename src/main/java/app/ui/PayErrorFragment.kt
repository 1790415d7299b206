/*
 * Builds the payment error screen from the card data in the activity-wide SharedCardInfoViewModel.
 * It shows the card name, the card number and the created operation's number. The card number is
 * split into groups of three characters, so "1234567" becomes "123 456 7". Once the view is built,
 * it ends whichever loading state is active, so the fragment must be hosted by a FastPayActivity
 * or sit inside a TransportCardFragment.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import app.ui2.ClickDispatcher
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.ps55.omka.R

class PayErrorFragment : PlaceholderFragment() {
    /**
     * The store, extras and factory all come from the activity, so this fragment gets the same
     * view model instance as the activity's other screens.
     */
    private val viewModel: SharedCardInfoViewModel by createViewModelLazy(
        SharedCardInfoViewModel::class,
        {
            requireActivity().viewModelStore
        },
        extrasProducer = {
            requireActivity().defaultViewModelCreationExtras
        },
        factoryProducer = {
            requireActivity().defaultViewModelProviderFactory
        }
    )

    private lateinit var cardName: TextView

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_pay_error, container, false)
        cardName = view.findViewById(R.id.cardName)
        // An empty name hides the label entirely rather than leaving a blank line.
        if (viewModel.cardName.isNotEmpty())
            cardName.text = viewModel.cardName
        else
            cardName.visibility = View.GONE
        // group the card number digits by three
        view.findViewById<TextView>(R.id.cardNumber).text = viewModel.cardNumber.replace(
                "...".toRegex(),
                "$0 "
            )
        // If no operation was created, the !! throws and the catch leaves the label empty. A
        // format failure gives the same empty result.
        view.findViewById<TextView>(R.id.attachOperation).text = try {
            String.format(getString(R.string.operationNumber), viewModel.createdOperation!!.id.toString())
        } catch (e: Exception) {
            ""
        }
        view.findViewById<TextView>(R.id.closeButton).setOnClickListener(ClickDispatcher(this, 9))

        // Each cast fails with a ClassCastException if the fragment is hosted somewhere else.
        if (App.isFastPayActive) {
            (requireActivity() as FastPayActivity).hideLoading()
        } else {
            (requireParentFragment() as TransportCardFragment).handleLoadingEnd()
        }
        return view
    }
}
