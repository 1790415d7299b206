/*
 * Shows the card and operation details held in the activity-scoped SharedCardInfoViewModel.
 * onCreateView fills in the name, the spaced card number, the operation number and a description
 * that depends on region and type. It then wires the close button to back navigation and tells the
 * parent TransportCardFragment that loading has ended, so this fragment must be hosted as that
 * parent's child.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.prefs.SessionStore
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.ps55.omka.R

class CardListFragment : HiltFragmentFour() {
    private lateinit var cardName: TextView
    private val viewModel: SharedCardInfoViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_write_card_terminal, container, false)

        cardName = view.findViewById(R.id.cardName)
        // An empty name hides the view instead of showing blank text.
        if (viewModel.cardName.isNotEmpty()) {
            cardName.text = viewModel.cardName
        } else {
            cardName.visibility = View.GONE
        }

        val rootView = view.findViewById<View>(R.id.fragmentRoot)

        // Each run of three characters gets a trailing space, so "12345678" shows as "123 456 78"
        // and "123456" as "123 456 ".
        val cardNumberView = view.findViewById<TextView>(R.id.cardNumber)

        // Split the card number into groups of three characters
        cardNumberView.text = viewModel.cardNumber.replace("...".toRegex(), "$0 ")

        val attachOperationView = view.findViewById<TextView>(R.id.attachOperation)
        try {
            // A null createdOperation throws at the !! and, like any formatting failure, lands in
            // the catch, which leaves the operation line empty.
            attachOperationView.text = String.format(getString(R.string.operationNumber), viewModel.createdOperation!!.id.toString())
        } catch (e: Exception) {
            attachOperationView.text = ""
        }

        val descriptionText = view.findViewById<TextView>(R.id.descriptionText)
        val description = when {
            // Type 0 operations get the transport wording and everything else gets the terminal or
            // phone wording; regions 99 and 52 share a separate variant of each.
            viewModel.operationItem != null && viewModel.operationItem!!.type == 0 -> {
                if (SessionStore.region == 99 || SessionStore.region == 52)
                    getString(R.string.writeOnTerminalDescriptionTransport_52)
                else
                    getString(R.string.writeOnTerminalDescriptionTransport)
            }
            else -> {
                if (SessionStore.region == 99 || SessionStore.region == 52)
                    getString(R.string.writeOnTerminalDescriptionTerminalOrPhone)
                else
                    getString(R.string.writeOnTerminalDescriptionPhone)
            }
        }
        descriptionText.text = description

        val closeButton = view.findViewById<TextView>(R.id.closeButton)
        closeButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
        (requireParentFragment() as TransportCardFragment).handleLoadingEnd()

        return view
    }
}
