/*
 * Keeps a map view model's feature filter and the shared selectedIds list in step with a chip's
 * checked state. fragmentType 0 casts the host to MapFragment and any other value casts it to
 * OpenMapFragment.
 */
package app.ui

import android.widget.CompoundButton
import ru.cyvezo.transport.api.models.map.MapFeature

internal class FilterChipListener(
    private val f: PlaceholderFragment,
    private val feature: MapFeature,
    private val selectedIds: ArrayList<Int>,
    private val fragmentType: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (fragmentType) {
            0 -> {
                val fragment = f as MapFragment
                if (isChecked) {
                    fragment.viewModel.addFeature(feature)
                    selectedIds.add(feature.id)
                } else {
                    fragment.viewModel.removeFeature(feature)
                    // Boxing through Integer.valueOf makes this remove the id value rather than
                    // the element at that index, and only the first occurrence is removed.
                    selectedIds.remove(Integer.valueOf(feature.id))
                }
            }
            else -> {
                val fragment = f as OpenMapFragment
                if (isChecked) {
                    fragment.mapViewModel.addFeature(feature)
                    selectedIds.add(feature.id)
                } else {
                    fragment.mapViewModel.removeFeature(feature)
                    selectedIds.remove(Integer.valueOf(feature.id))
                }
            }
        }
    }
}
