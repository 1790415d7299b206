/*
 * Shows regions in a bottom sheet and reports the chosen one. The adapter gets the regions and the
 * selected id, and a chosen region is passed to onRegionSelected before the sheet closes. Unlike
 * the city sheet, the list is passed to the adapter as is, and setup errors are not caught here.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.RegionListAdapter
import ru.ps55.omka.R
import ru.cyvezo.transport.api.models.info.RegionItem

class RegionBottomSheetFragment(val regions: List<RegionItem>, val selectedId: Int, height: Int): BaseFragment3(height, false) {
    /**
     * An optional callback assigned by whoever shows the sheet; left null, a selection only
     * dismisses the sheet.
     */
    var onRegionSelected: ((RegionItem) -> Unit)? = null
    lateinit var adapter: RegionListAdapter
    lateinit var recyclerView: RecyclerView

    companion object {
        const val TAG = "RegionBottomSheetDialogFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call's result is ignored; the method returns its own layout and points root at
        // the inner root view.
        super.onCreateView(inflater, container, savedInstanceState)
        val regionBottomSheetLayout = inflater.inflate(R.layout.region_bottom_sheet, container, false)
        val regionBottomSheetRoot: View = regionBottomSheetLayout.findViewById(R.id.regionBottomSheetRoot)
        root = regionBottomSheetRoot
        adapter = RegionListAdapter(regions, selectedId)
        recyclerView = regionBottomSheetLayout.findViewById(R.id.regionList)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        recyclerView.adapter = adapter
        // The callback runs before dismiss is called, so the caller receives the region first.
        adapter.onRegionSelected = {
            if (onRegionSelected != null) {
                onRegionSelected?.invoke(it)
            }
            dismiss()
        }
        return regionBottomSheetLayout
    }
}
