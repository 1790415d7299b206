/*
 * Shows the favorite cards as a reorderable, swipeable list backed by an activity-scoped
 * FavoriteCardsViewModel. onAttach asks the view model to refresh the list, and onCreateView
 * builds the list, the drag and swipe helper and a bottom sheet for card details. It then wires
 * adapter callbacks to them. Reordering launches an OrderFavoriteCardTask, swiping opens a delete
 * confirmation dialog, and tapping opens the bottom sheet. The view model's cards, error and
 * loading streams are observed for the view's lifetime.
 */
package app.ui

import adapters.ActionClickListener
import adapters.FavoriteCardsAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import app.ui2.DialogDismissListener
import app.swipe.HolderBindListener
import app.swipe.SwipeTouchCallback
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.ps55.omka.R

class FavoriteCardsFragment : HiltFragmentGolf(), HolderBindListener {

    /**
     * Scoped to the activity, so other fragments of the same activity share this instance and its
     * state survives recreation of this fragment.
     */
    val viewModel by activityViewModels<FavoriteCardsViewModel>()

    private lateinit var recyclerView : RecyclerView
    lateinit var adapter: FavoriteCardsAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var favoriteBottomSheetViewer: FavoriteCardsBottomSheet

    /**
     * Starts a drag for every holder the adapter reports as bound. itemTouchHelper is only set in
     * onCreateView, so a call before then throws UninitializedPropertyAccessException.
     */
    override fun onHolderBound(holder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(holder)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs at attach time, before any view exists, so the refresh starts before the observers
        // below are registered.
        viewModel.updateFavoriteCardsList(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The cast means this fragment must be hosted by NewMainActivity; the activity's root view
        // height is handed to the bottom sheet.
        favoriteBottomSheetViewer = FavoriteCardsBottomSheet(
            childFragmentManager,
            (activity as NewMainActivity).rootViewHeight,
            viewModel,
            requireContext()
        )
        val favoriteCardsFragmentView =
            inflater.inflate(R.layout.fragment_favorite_list, container, false)
        adapter = FavoriteCardsAdapter(this)
        recyclerView = favoriteCardsFragmentView.findViewById(R.id.favoriteList)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        val callback = SwipeTouchCallback(adapter, requireContext())
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // The reorder task runs in the view model's scope, so it can finish after this fragment's
        // view is destroyed.
        adapter.onOrderChangedListener = { listOrder ->
            CoroutineUtils.launch(viewModel.viewModelScope) { OrderFavoriteCardTask(viewModel, listOrder).run() }
        }
        // The dialog message shows the card number split into groups of three, for example
        // "123456789" becomes "123 456 789 " and trim removes the trailing space.
        adapter.onSwipeListener = { favoriteCard: FavoriteCardItem ->
            val context = requireContext()
            val dialog = app.util.MessageDialog(context, 10)
            dialog.setCancelable(true)
            dialog.setMessage(
                String.format(
                    getString(R.string.favoriteCardDeleteDialogMessage),
                    favoriteCard.number.replace("...".toRegex(), "$0 ").trim())
            )
            dialog.setPositiveButton(getString(R.string.favoriteCardDeleteDialogPositive), ActionClickListener(this, favoriteCard, dialog, 4), null)
            dialog.setNegativeButton(getString(R.string.favoriteCardDeleteDialogNegative), DialogDismissListener(dialog, 5), null)
            dialog.show()
        }
        // Passes the whole current list, or an empty one while the value is null, along with the
        // tapped card's number, name and color.
        adapter.onItemClickListener =
            { favoriteCard: FavoriteCardItem ->
                favoriteBottomSheetViewer.show(
                    viewModel.cards.value ?: emptyList(),
                    favoriteCard.number,
                    favoriteCard.name,
                    favoriteCard.color,
                    true
                )
            }
        // Bound to viewLifecycleOwner, so these observers stop when the view is destroyed and are
        // added again on the next onCreateView.
        viewModel.cards.observe(viewLifecycleOwner, ProfileObserver3(this, 0))
        viewModel.error.observe(viewLifecycleOwner, ProfileObserver3(this, 1))
        viewModel.loading.observe(viewLifecycleOwner, ProfileObserver3(this, 2))
        setHasOptionsMenu(true)
        return favoriteCardsFragmentView
    }

    companion object {
        const val ARG_POSITION = 0
    }
}
