/*
 * Bottom sheet that gives the payment items and the selected id to the list adapter. A tap reports
 * the item and its position to onPaymethodSelected, then dismisses the sheet.
 */
package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PaymethodBottomAdapter
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.ps55.omka.R

class PaymethodsBottomSheet(
    private val items: ArrayList<PaymethodItem>,
    private val selectedId: Int,
    theme: Int
) : HiltFragmentBase(theme, 6) {
    private lateinit var recyclerView: RecyclerView
    lateinit var adapter: PaymethodBottomAdapter
    /**
     * Should be set by the caller before any tap; if it is null, a tap only dismisses the sheet.
     */
    var onPaymethodSelected: ((item: PaymethodItem?, position: Int) -> Unit)? = null

    /**
     * Suppresses the lint check for the full-list refresh at the end of this method.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.paymethods_bottom_sheet, container, false)
        // The base class root field points at the inner root view, while the whole inflated layout
        // is what gets returned.
        this.root = root.findViewById(R.id.paymethodsBottomSheetRoot)
        adapter = PaymethodBottomAdapter(items, selectedId)
        recyclerView = root.findViewById(R.id.paymethodList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        adapter.clickListener = { item, position -> onPaymethodSelected?.invoke(item, position); dismiss() }
        adapter.notifyDataSetChanged()
        return root
    }

    companion object {
        const val TAG = "PaymethodsBottomSheetDialogFragment"
    }
}
