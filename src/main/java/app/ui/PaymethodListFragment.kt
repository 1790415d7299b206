/*
 * Lists payment methods in a RecyclerView with swipe handling, and opens a dialog built from the
 * delete-dialog strings when an item is selected. onCreateView creates the adapter first, because
 * the list, the swipe callback and the selection listener all share that one instance. The
 * dialog's positive button passes the item to ActionClickListener, and its negative button uses
 * DialogDismissListener. Three PaymethodObserver instances, told apart by index, follow the
 * paymethods, details and loading data.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.MessageDialog
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.ActionClickListener
import adapters.PaymethodAdapter
import app.swipe.SwipeTouchCallback
import app.ui2.DialogDismissListener
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodListFragmentViewModel
import ru.ps55.omka.R
import java.util.regex.Pattern

class PaymethodListFragment: InjectedFragmentY() {
	
	companion object {
		
		const val DEFAULT_FLAG = 0
		
	}
	
	val viewModel: PaymethodListFragmentViewModel by viewModels();
	
	private lateinit var recyclerView: RecyclerView
	lateinit var adapter: PaymethodAdapter
	lateinit var noEmptyText: TextView
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		
		val rootView = inflater.inflate(R.layout.fragment_paymethod_list, container, false)
		
		adapter = PaymethodAdapter()
		
		recyclerView = rootView.findViewById<RecyclerView>(R.id.paymethodList)
		recyclerView.layoutManager = LinearLayoutManager(requireContext())
		recyclerView.adapter = adapter
		
		val callback = SwipeTouchCallback(adapter, requireContext())
		val touchHelper = ItemTouchHelper(callback)
		touchHelper.attachToRecyclerView(recyclerView)
		
		noEmptyText = rootView.findViewById<TextView>(R.id.noEmptyPaymethodText)
		
		// The name is read with !!, so an item with a null name throws here.
		adapter.selectListener = { it: PaymethodItem ->
			var name = it.name!!;
			// Expand the mask until the number has 16 characters
			while (name.length < 16 && name.contains("*")) {
				// Each pass adds one asterisk. For example, "1234*5678" grows from 9 to 16
				// characters. Without an asterisk the name is left as it is.
				name = name.replaceFirst("*", "**");
			}
			
			MessageDialog(
				requireContext(),
				10
			).apply {
				setCancelable(true)
				// Each run of four characters gets a trailing space, and then the result is
				// trimmed. For example, "1234********5678" becomes "1234 **** **** 5678".
				setMessage(
					String.format(
						getString(R.string.paymethodDeleteDialogMessage),
						Pattern.compile("....").matcher(name)
							.replaceAll("$0 ").trim()
					)
				)
				setPositiveButton(
					getString(R.string.paymethodDeleteDialogPositive),
					ActionClickListener(this@PaymethodListFragment, it, this, 5),
					null
				)
				setNegativeButton(
					getString(R.string.paymethodDeleteDialogNegative),
					DialogDismissListener(this, 7),
					null
				)
				show()
			}
		}
		
		// Binding to viewLifecycleOwner ties these observers to the view, not to the fragment, so
		// a recreated view does not get duplicate observers.
		viewModel.paymethods.observe(viewLifecycleOwner, PaymethodObserver(this, 0))
		viewModel.details.observe(viewLifecycleOwner, PaymethodObserver(this, 1))
		viewModel.loading.observe(viewLifecycleOwner, PaymethodObserver(this, 2))
		
		setHasOptionsMenu(true)
		
		return rootView
	}
	
}
