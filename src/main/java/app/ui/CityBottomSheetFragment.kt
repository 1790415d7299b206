/*
 * Shows cities in a bottom sheet and reports the one the user taps. onCreateView builds a
 * CityListAdapter from the cities and the selected id. The adapter's click callback forwards the
 * item to onCitySelected and then closes the sheet. root is set to the inner root view before the
 * list is wired.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.CityListAdapter
import ru.ps55.omka.R
import ru.cyvezo.transport.api.models.map.MapListItem

/**
 * Bottom sheet listing cities; selectedId marks the current choice and height is handed to
 * BaseFragment3.
 */
class CityBottomSheetFragment(val cities: List<MapListItem>, val selectedId: Int, height: Int): BaseFragment3(height, false) {
    /**
     * Assigned by the caller after construction and before show; left null, a tap only dismisses
     * the sheet.
     */
    var onCitySelected: ((MapListItem) -> Unit)? = null
    lateinit var adapter: CityListAdapter
    lateinit var recyclerView: RecyclerView
    companion object  {
        const val TAG = "CityBottomSheetDialogFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call's result is not used; this method returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        val cityBottomSheetLayout = inflater.inflate(R.layout.city_bottom_sheet, container, false)
        // If a step here throws, the inflated layout is still returned and the steps after the
        // failure do not run.
        try {
            val cityBottomSheetRoot: View = cityBottomSheetLayout.findViewById(R.id.cityBottomSheetRoot)
            root = cityBottomSheetRoot
            // toMutableList gives the adapter its own copy, so changes to it do not reach cities.
            adapter = CityListAdapter(cities.toMutableList(), selectedId)
            recyclerView = cityBottomSheetLayout.findViewById(R.id.cityList)
            recyclerView.setLayoutManager(LinearLayoutManager(activity))
            recyclerView.adapter = adapter
            // onCitySelected runs before dismiss is called.
            adapter.onItemClickListener = {
                if (onCitySelected != null) {
                    onCitySelected?.invoke(it)
                }
                dismiss()
            }
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
        return cityBottomSheetLayout
    }
}
