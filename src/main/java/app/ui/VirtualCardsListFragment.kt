/*
 * Shows the user's virtual cards in a reorderable list inside a ProfileFragment and routes the
 * list adapter's callbacks to the activity-scoped VirtualCardViewModel. Dragging saves the new
 * order, tapping a card opens its detail sheet, the action callback opens the restore sheet, and
 * delete first asks for confirmation in a MessageDialog. Three LiveData streams of the view model
 * are observed through ProfileObserver with indices 0, 1 and 2. When App.isFlagB is set, view
 * creation starts the parent's loading indicator and checks the network; on failure it backs out
 * and reports an error. Otherwise loading ends at once, and onViewCreated ends it again after 200
 * ms.
 */
package app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.MessageDialog
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import adapters.ActionClickListener
import adapters.VirtualCardEditAdapter
import app.error.APIException
import app.prefs.Logging
import app.swipe.HolderBindListener
import app.swipe.SwipeTouchCallback
import app.ui2.DialogDismissListener
import app.ui2.ProfileFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

/**
 * Acts as the adapter's HolderBindListener, so bound holders can start a drag through the
 * itemTouchHelper created in onCreateView.
 */
class VirtualCardsListFragment : HiltFragmentBaseC(), HolderBindListener {

    companion object {
        const val INITIAL_STATE = 0x00
    }

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: VirtualCardEditAdapter
    lateinit var itemTouchHelper: ItemTouchHelper
    lateinit var mVirtualCardBottomSheetDialogViewer: VirtualCardSheetHost
    lateinit var mVirtualCardRestoreBottomSheetDialogFragment: VirtualCardRestoreBottomSheet
    /**
     * Scoped to the activity, so the same VirtualCardViewModel instance is shared with the sheets
     * and survives this fragment's view being recreated.
     */
    val viewModelDelegate by activityViewModels<VirtualCardViewModel>()
    lateinit var mFragmentManager: FragmentManager
    var isEnabled = false

    /**
     * Needs itemTouchHelper to be initialised, which happens in onCreateView after the adapter is
     * built.
     */
    override fun onHolderBound(holder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(holder)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base class result is discarded; the returned view is the one inflated below.
        super.onCreateView(inflater, container, savedInstanceState)
        // Initialize the bottom sheet viewer
        mVirtualCardBottomSheetDialogViewer = VirtualCardSheetHost(
            childFragmentManager,
            (activity as NewMainActivity).rootViewHeight,
            viewModelDelegate,
            requireContext()
        )

        // Both sheets are rebuilt on every view creation and sized by the activity's
        // rootViewHeight. This requires the host to be a NewMainActivity.
        mVirtualCardRestoreBottomSheetDialogFragment =
            VirtualCardRestoreBottomSheet((activity as NewMainActivity).rootViewHeight)

        val view = inflater.inflate(
            R.layout.fragment_virtual_cards_list,
            container,
            false
        )
        // The restore sheet is later shown on this child manager, tying it to this fragment rather
        // than to the activity.
        mFragmentManager = childFragmentManager

        adapter = VirtualCardEditAdapter(requireContext(), this)

        // Initialize RecyclerView components
        recyclerView = view.findViewById(R.id.cardsList)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // Setup drag and drop functionality
        val callback = SwipeTouchCallback(adapter, requireContext())
        // The callback is given the adapter so that drag moves reach the list data. Attaching it
        // makes the touch helper handle gestures on cardsList.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Set listener for order changes (drag and drop)
        adapter.onOrderChangedListener = { orderedList ->
            // Save the new card sequence
            viewModelDelegate.viewModelScope.launch {
                // Launched in the view model's scope instead of the view's lifecycle, so saving
                // the order is not cancelled if this view is destroyed right after the drop.
                viewModelDelegate.setCardsList(orderedList)
            }
        }

        adapter.onCardActionListener = { cardNumber, colorIndex ->
            // Show the restore dialog for the card
            Logging.log("RestoreCard", "showRestoreCardDialog", false)
            try {
                // Any exception from dismissing is swallowed, so a sheet that is not currently
                // shown does not stop it being shown again with the new card and colour.
                mVirtualCardRestoreBottomSheetDialogFragment.dismiss()
            } catch (e: Exception) {}

            Logging.log("RestoreCard", "setCardNumber", false)
            mVirtualCardRestoreBottomSheetDialogFragment.selectedCard = cardNumber
            Logging.log("RestoreCard", "setCardProfile", false)
            mVirtualCardRestoreBottomSheetDialogFragment.selectedColorIndex = colorIndex
            mVirtualCardRestoreBottomSheetDialogFragment.show(
                mFragmentManager,
                "VirtualCardFirstBannerBottomSheetDialogFragment"
            )
        }

        // The card number is shown in the dialog; the vid goes to ActionClickListener, which
        // deletes the card by it.
        adapter.onItemChangedListener = { vid, cardNumber ->
            // Ask for confirmation before deleting the card
            MessageDialog(requireContext(), 10).apply {
                this.setCancelable(true)
                val text = getString(R.string.virtualCardDeleteDialogMessage)
                // Every three characters gain a trailing space and trim drops the last one. For
                // example, "123456789" becomes "123 456 789", and "1234567" becomes "123 456 7".
                val cardNumberText =
                    String.format(text, cardNumber.replace("...".toRegex(), "$0 ").trim())
                this.setMessage(cardNumberText)
                val positive = getString(R.string.favoriteCardDeleteDialogPositive)
                // The positive button is given the fragment, the card's vid, kind 9 and this
                // dialog. No dismiss listener is passed, as the last argument is null.
                this.setPositiveButton(
                    positive,
                    ActionClickListener(extra = this@VirtualCardsListFragment, source = vid, dialog = this@apply, kind = 9),
                    null
                )
                val negative = getString(R.string.favoriteCardDeleteDialogNegative)
                this.setNegativeButton(
                    negative,
                    DialogDismissListener(this, 13),
                    null
                )
            }.show()
        }

        // Show the bottom sheet of the selected card
        adapter.onCardSelectedListener = { vid ->
            val cardNumber = viewModelDelegate.getCardNumber(vid)
            val cardVisualInfo = viewModelDelegate.cardVisualInfos.value?.get(vid)
                ?: VirtualCardVisualInfo("", 0)
            mVirtualCardBottomSheetDialogViewer.showVirtualCardSheet(vid, cardNumber, cardVisualInfo)
        }

        // Observe UI updates
        viewModelDelegate.cardsUpdating.observe(
            viewLifecycleOwner,
            ProfileObserver(this, 0)
        )

        // Observe virtual card infos update
        viewModelDelegate.cardVisualInfos.observe(
            viewLifecycleOwner,
            ProfileObserver(this, 1)
        )

        // Observe cards list changes
        viewModelDelegate.cardsList.observe(
            viewLifecycleOwner,
            ProfileObserver(this, 2)
        )

        // Lets this fragment take part in the options menu of its host.
        setHasOptionsMenu(true)

        if (App.isFlagB) {
            (requireParentFragment() as ProfileFragment).loadingStart()
            // True only when there is an active network and its capabilities report both internet
            // and validation. A missing network or missing capabilities gives false, and any
            // exception is logged and also gives false.
            val ifoGood = try {
                val cm = App.getState().getSystemService(Context.CONNECTIVITY_SERVICE)
                        as ConnectivityManager
                cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } ?: false
            } catch (ex: Exception) {
                Logging.log("INTERNET CHECK", "EXCEPTION", false)
                false
            }
            // Without a validated connection, loading is ended before leaving, and the parent then
            // gets APIException(-2) to show.
            if (!ifoGood) {
                (requireParentFragment() as ProfileFragment).loadingEnd()
                (requireParentFragment() as ProfileFragment).handleBack()
                (requireParentFragment() as ProfileFragment).handleError(APIException(-2))
            }
        } else {
            (requireParentFragment() as ProfileFragment).loadingEnd()
        }

        return view
    }

    /** Rebuilds the list from the stored card order after the cards were updated. */
    fun refreshCards() {
        // Creates a fresh task bound to this fragment on each call and runs it immediately.
        VirtualCardsRefreshTask(this).run()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delayed call uses a safe cast on parentFragment, so it does nothing if the fragment
        // has no ProfileFragment parent by then. When the isFlagB network check succeeds, this is
        // the call that ends the loading started in onCreateView.
        val handler = Handler(Looper.getMainLooper())
        // Hide the parent's loading indicator after a short delay
        handler.postDelayed({
            (parentFragment as? ProfileFragment)?.loadingEnd()
        }, 200L) // 200 ms delay
    }
}
