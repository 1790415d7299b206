/*
 * Handles clicks on a SignupCityFragment. linkKind 0 opens a city picker bottom sheet; any other
 * value hands control to the parent SignupFragment. The sheet is built from the owner's region map
 * model (its current city list and selected city id), and the chosen city goes to a
 * CitySelectListener bound to the same owner.
 */
package app.ui

import android.view.View
import app.prefs.SessionStore
import app.ui2.SignupFragment

class BottomSheetClickListener(val owner: SignupCityFragment, val linkKind: Int): View.OnClickListener {
    override fun onClick(v: View?) {
        when (linkKind) {
            0 -> {
                // A sheet that is still showing is dismissed before the owner's reference is
                // replaced, so two city sheets are not stacked.
                if (owner.cityBottomSheet != null && owner.cityBottomSheet!!.isVisible) {
                    (owner.cityBottomSheet)!!.dismiss()
                }
                // Null values fall back to an empty list and -1, so the sheet can still open
                // before the model has data.
                val cities = (owner.regionMapModel.maps.getValue() ?: listOf())
                val selectedId = owner.regionMapModel.cityId.getValue() ?: -1
                // The owner's current root view height is handed to the sheet.
                owner.cityBottomSheet = CityBottomSheetFragment(cities, selectedId, owner.rootView.getHeight())
                owner.cityBottomSheet!!.onCitySelected = CitySelectListener(owner)
                owner.cityBottomSheet!!.show(owner.mFragmentManager, CityBottomSheetFragment.TAG)
            }
            else -> {
                val signupFragment = owner.getParentFragment() as SignupFragment
                // Only an unregistered session on first launch goes to the virtual card flow;
                // every other case opens the profile.
                if (SessionStore.isUnregistered() && SessionStore.firstLaunch) {
                    signupFragment.observeVirtualCard()
                } else {
                    signupFragment.openProfileFragment()
                }
            }
        }
    }

}
