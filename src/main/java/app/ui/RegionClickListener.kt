/*
 * Handles two kinds of click for SignupRegionFragment, chosen by action. Action 0 dismisses any
 * visible region sheet and shows a new RegionBottomSheetFragment built from the view model's
 * regions, the current selection and the height of the fragment's root. Any other action passes
 * the selected region to selectRegion.
 */
package app.ui

import android.view.View

class RegionClickListener(
    private val regionFragment: SignupRegionFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val fragment = regionFragment.bindingHolder
                if (fragment != null) {
                    if (fragment.isVisible) fragment.dismiss()
                }
                // A null regions value gives the sheet an empty list.
                val list = regionFragment.regionMapViewModel.regions.value ?: emptyList()
                // A fragment index of 0 or more takes priority; otherwise the view model's
                // regionId is used, or -1 when that is null.
                val current =
                    if (regionFragment.selectedIndex >= 0) regionFragment.selectedIndex
                    else regionFragment.regionMapViewModel.regionId.value ?: -1

                regionFragment.bindingHolder = RegionBottomSheetFragment(
                    regions = list,
                    selectedId = current,
                    height = regionFragment.root.height
                ).apply {
                    onRegionSelected = app.ui.RegionSelectedHandler(regionFragment)
                }
                regionFragment.bindingHolder?.show(regionFragment.mFragmentManager, "RegionBottomSheetDialogFragment")
            }

            else -> {
                // Fills the fragment's index in place from the view model. For example, index -1
                // with regionId 7 sets it to 7.
                if (regionFragment.selectedIndex < 0) {
                    regionFragment.selectedIndex = regionFragment.regionMapViewModel.regionId.value ?: -1
                }
                val model = regionFragment.regionMapViewModel
                val selected = regionFragment.selectedIndex
                if (selected >= 0) {
                    // selectedIndex is matched against region ids, not list positions; if no id
                    // matches, nothing is selected.
                    val item = (model.regions.value ?: emptyList()).firstOrNull { it.id == selected }
                    if (item != null) {
                        model.selectRegion(item)
                    }
                }
            }
        }
    }
}
