/*
 * Shows a paged list of card operations, either for all cards or, when cardNumber is non-empty,
 * for that one card. onCreateView sets the view model's query to the card number, builds an
 * OperationsAdapter from snapshots of activity-scoped view model data, and collects the paging
 * flow into it. A load-state listener passes paging progress and errors to the host activity,
 * which is treated as FastPayActivity or NewMainActivity depending on App.isFastPayActive. Item
 * clicks open operation details through the activity or, for a single card outside fast pay,
 * through the parent TransportCardFragment.
 */
package app.ui

import adapters.OperationsAdapter
import adapters.ProgressAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui2.goToOperationInfoFragment
import app.ui2.TransportCardFragment
import app.coroutines.CoroutineUtils
import app.error.APIException
import kotlinx.coroutines.flow.collectLatest
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.OperationsListFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

/**
 * A null or empty cardNumber selects the all-cards list. Any other value limits both the query and
 * click handling to that card.
 */
class OperationListFragment(val cardNumber: String?): HiltFragmentSix() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: OperationsAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private val operationsViewModel by viewModels<OperationsListFragmentViewModel>()
    private val favoriteCardsViewModel by activityViewModels<FavoriteCardsViewModel>()
    private val virtualCardViewModel by activityViewModels<VirtualCardViewModel>()
    /**
     * Cleared each time the refresh state leaves Loading.
     */
    private var hasPendingLoad = false
    /** True while the list shows the operations of all cards, false for one card's history. */
    private var generalMode = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_operation_list, container, false)
        val indicator = view.findViewById<FrameLayout>(R.id.loadIndicator)
        // The query is set here, before pagingFlow is collected further down.
        operationsViewModel.queryState.value = cardNumber
        swipeRefreshLayout = view.findViewById(R.id.swipeReferesh)
        // Pull-to-refresh reloads the paging data from the first page. The spinner is turned off
        // by the load-state listener on its next callback.
        swipeRefreshLayout.setOnRefreshListener { adapter.refresh() }
        recyclerView = view.findViewById(R.id.operationsList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Re-keys the visual info by card number. For each cardsNumbersInfo entry, the key is the
        // entry's value.number and the visual info is looked up by the entry's key, falling back
        // to VirtualCardVisualInfo("", 0). For example, entry "id1" with number "1234" stores
        // cardVisualInfos["id1"] under "1234".
        val numbersAndInfos = HashMap<String, VirtualCardVisualInfo>()
        val hashMap = virtualCardViewModel.cardsNumbersInfo.value
        if (hashMap != null) {
            for (info in hashMap) {
                val cardVisual = virtualCardViewModel.cardVisualInfos.value?.get(info.key) ?: VirtualCardVisualInfo("", 0)
                numbersAndInfos.put(info.value.number, cardVisual)
            }
        }
        // Each view model value is read once, when the view is created. A null value becomes an
        // empty list or map.
        adapter = OperationsAdapter(requireContext(),
            this.favoriteCardsViewModel.cards.value ?: emptyList(),
            numbersAndInfos,
            virtualCardViewModel.cardNumbersToStatus.value ?: hashMapOf(),
            virtualCardViewModel.cardProfilesById.value ?: hashMapOf(),
            virtualCardViewModel.cardColorsCache.value ?: hashMapOf(),
            virtualCardViewModel.cardsNumbersInfo.value ?: hashMapOf()
        )
        // Progress rows appear above and below the list while prepend or append loads are running.
        recyclerView.adapter = adapter.withLoadStateHeaderAndFooter(ProgressAdapter(), ProgressAdapter())
        // collectLatest drops an older PagingData as soon as a newer one is emitted. The scope is
        // derived from viewLifecycleOwner.
        CoroutineUtils.launch(app.util.AppHelpers.scope(viewLifecycleOwner)) {
            operationsViewModel.pagingFlow.collectLatest(adapter::submitData)
        }
        adapter.addLoadStateListener {
            // Every load-state change stops the swipe spinner, not only the end of a refresh.
            swipeRefreshLayout.isRefreshing = false
            var error: LoadState.Error? = null
            // Any refresh state other than Loading ends the activity's loading indicator. The else
            // branch starts it.
            if (it.refresh != LoadState.Loading) {
                hasPendingLoad = false //Чтож, поехали дальше
                when {
                    App.isFastPayActive -> (activity as FastPayActivity).hideLoading()
                    else -> (activity as NewMainActivity).loadingEnd()
                }
                // Only one error is reported, checked in the order prepend, append, refresh. If
                // both append and refresh have failed, only the append error reaches the activity.
                if (it.prepend is LoadState.Error) {
                    error = it.prepend as? LoadState.Error
                } else if (it.append is LoadState.Error) {
                    error = it.append as? LoadState.Error
                } else if (it.refresh is LoadState.Error) {
                    error = it.refresh as? LoadState.Error
                }

                if (error != null) {
                    val theThrowable = error.error
                    when {
                        App.isFastPayActive -> (requireActivity() as FastPayActivity).handleError(try {
                            // Any throwable that is not an APIException is replaced by
                            // APIException(-1), so the activity handlers always receive an
                            // APIException.
                            if (theThrowable is APIException) theThrowable as APIException else APIException(-1)
                        } catch (_: Exception) {
                            APIException(-1)
                        })

                        else -> (requireActivity() as NewMainActivity).onLoadFailure(try {
                            if (theThrowable is APIException) theThrowable as APIException else APIException(-1)
                        } catch (_: java.lang.Exception) {
                            APIException(-1)
                        })
                    }
                }
            } else {
                when {
                    App.isFastPayActive -> (activity as FastPayActivity).showLoading(false)
                    else -> (activity as NewMainActivity).loadingStart()
                }
            }
        }
        adapter.onItemClickListener =
            { operation: OperationItem? ->
                try {
                    if (operation != null) {
                        // In the all-cards list, the main activity opens the operation and
                        // receives the null or empty card number.
                        if (cardNumber.isNullOrEmpty()) {
                            (activity as NewMainActivity).openOperation(operation, cardNumber)
                        } else {
                            when {
                                App.isFastPayActive -> (activity as FastPayActivity).openOperation(operation.id,
                                    operation)
                                else -> {
                                    // This branch requires the parent fragment to be a
                                    // TransportCardFragment; a failed cast is caught and logged
                                    // below, so the click does nothing.
                                    val cardFragment = this.requireParentFragment() as TransportCardFragment
                                    // The navigation runs in a scope derived from the parent card
                                    // fragment, not from this one.
                                    CoroutineUtils.launch(app.util.AppHelpers.scope(cardFragment)) {
                                        cardFragment.goToOperationInfoFragment(operation.id, operation)
                                    }
                                }
                            }
                        }
                    }
                } catch (ww: Exception) {
                    // Any exception while opening an operation is logged here and not rethrown.
                    Log.e("OperationListFragment", "Failed to open operation", ww)
                }
            }
        // Uses the same null-or-empty test as the click handler above.
        if (!cardNumber.isNullOrEmpty()) {
            generalMode = false
        }
        setHasOptionsMenu(true)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // No menu item is handled here, so the result is always whatever the superclass returns.
        val result = super.onOptionsItemSelected(item)

        when (item.itemId) {
            else -> {}
        }

        return result
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
