/*
 * Lists the rate operations of the card last checked in the activity-shared view model and routes
 * a tapped rate to the next step. onCreateView reads the check result for lastCardId, keeps the
 * type 1 operations and hands them to RateListAdapter. If anything in that path fails, it clears
 * the card selection and leaves the screen. A tap stores the operation and its min as sectorId,
 * then opens payment selection when min equals max, or amount entry otherwise. The next screen
 * comes from FastPayActivity or the parent TransportCardFragment, depending on
 * App.isFastPayActive.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.RateListAdapter
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.ps55.omka.R

open class ChangeRateFragment : PlaceholderFragment() {
    override fun onCreateView(inflater: LayoutInflater,
                              vg: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, vg, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_change_rate, vg, false)
        val list = ArrayList<CardOperationItem>()
        try {
            // A missing check result, options or operation list throws here, which sends control
            // to the catch below.
            val cardCheckResult = sharedViewModel.checkResults[sharedViewModel.lastCardId] !!
            val cardOperationItems: List<CardOperationItem> = cardCheckResult.options !!.availableOperations!!
            for (item in cardOperationItems) {
                // Operations of any other type are left out of the list.
                if (item.type == 1) {
                    list.add(item)
                }
            }
            sharedViewModel.checkResults[sharedViewModel.lastCardId]!!.options !!.mode
            sharedViewModel.checkResults[sharedViewModel.lastCardId]!!.options !!.uid
            sharedViewModel.checkResults[sharedViewModel.lastCardId]!!.options !!.image
            sharedViewModel.checkResults[sharedViewModel.lastCardId]!!.options !!.sector
            adapter = RateListAdapter(requireActivity(), list, sharedViewModel.cardNumber,
                    sharedViewModel.cardName)

            recyclerView = rootView.findViewById(R.id.rateList)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.adapter = adapter
            // The fragment's own listener is used so every tap goes through the rateSelected
            // guard.
            adapter.onItemClickListener = this@ChangeRateFragment.onItemClickListener
        } catch (e: Exception) {
            // Clears the shared selection so the next screen starts without a stale card; if the
            // cast or navigation throws, the splash-or-card fallback runs instead.
            try {
                sharedViewModel.lastCardId = null
                sharedViewModel.operationItem = null
                sharedViewModel.sectorId = null
                (requireActivity() as NewMainActivity).goToCardOrHome()
            } catch (e1: Exception) {
                NewMainActivity.showSplashOrCard(requireActivity())
            }
        }

        // Loading ends on both the success and failure paths, through whichever host is active.
        if (App.isFastPayActive) {
            (activity as FastPayActivity).hideLoading()
        } else {
            (requireParentFragment() as TransportCardFragment).handleLoadingEnd()
        }
        setHasOptionsMenu(true)
        return rootView
    }

    private val sharedViewModel: SharedCardInfoViewModel by activityViewModels()

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: RateListAdapter
    /**
     * Set on the first tap and not reset in this class, so each fragment instance accepts only one
     * rate choice.
     */
    var rateSelected = false
    private val onItemClickListener = label@{ item: CardOperationItem ->
        if (!this@ChangeRateFragment.rateSelected) {
            this@ChangeRateFragment.rateSelected = true
            sharedViewModel.operationItem = item
            // The chosen min also becomes the sector id; with min=3 and max=3 the rate is fixed
            // and payment selection opens, while min=1 and max=10 asks for an amount first.
            sharedViewModel.sectorId = item!!.min
            if (App.isFastPayActive) {
                if (item.min == item.max) {
                    (activity as FastPayActivity).goToSelectPaymentFragment(false)
                } else {
                    (activity as FastPayActivity).goToAmountFragment(false)
                }
            } else {
                if (item.min == item.max) {
                    (requireParentFragment() as TransportCardFragment)
                            .goToSelectPaymentFragment(false)
                } else {
                    (requireParentFragment() as TransportCardFragment).goToAmountFragment(false)
                }
            }
        }
    }
}
