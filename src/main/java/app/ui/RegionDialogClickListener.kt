/*
 * Handles clicks on the location screen, with actionId choosing the action. 0 and any unknown id
 * open the region picker, 1 and 2 open the city picker, and 3 applies the selection. Applying
 * writes the region, group and, with maps enabled, the city into the session, then sets
 * citySelected. When citySelected is true, the app leaves unregistered mode and restarts through
 * the splash. Otherwise the map model is refreshed and its loading state is observed.
 */
package app.ui

import android.view.View
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui2.ProfileFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper

class RegionDialogClickListener(
	val fragment: LocationFragment,
	val actionId: Int
): View.OnClickListener {
	/**
	 * Holds the last registered loading observer so a later click can remove it.
	 */
	private var loadingObserver: ProfileObserver2? = null
	
	override fun onClick(view: View) {
		
		when (actionId) {
			0 -> {
				fragment.showRegionPicker()
			}
			1 -> {
				fragment.showCityPicker()
			}
			2 -> {
				fragment.showCityPicker()
			}
			3 -> {
				(fragment.requireParentFragment() as ProfileFragment).loadingStart();
				(fragment.requireActivity() as NewMainActivity).reloadRequested = true
				val model = fragment.locationModel
				val cityId = model.selectedCityId.value as Int?
				if (cityId != null || !FeatureFlags.isMapsEnabled()) {
					val regionId = model.selectedRegionId.value as Int?
					if (regionId != null) {
						
						val session = SessionStore.session
						
						// A null group value throws on this cast.
						session.regionGroup = model.selectedGroup.value as Int
						session.region = regionId
						session.loadProfile()
						session.setUnregisteredMode(!session.hasUserId())
						
						model.regionId = session.getRegion()
						
						if (FeatureFlags.isMapsEnabled()) {
							// The guard above ensures that cityId is not null when maps are
							// enabled.
							session.setCity(cityId!!)
							model.configFlag = session.getCity()
						}
						
						model.citySelected.value = if (FeatureFlags.isMapsEnabled()) {
							val cityChanged = cityId != session.getCity()
							val city = cityId!!;
							city >= 0 && cityChanged
						} else {
							val regionChanged = regionId != session.getRegion();
							val region = regionId;
							region >= 0 && regionChanged
						}
					}
				}
				
				// A null citySelected counts as false.
				val saveEnabled = model.citySelected.value == true
				val mapModel = fragment.regionMapModel;
				if (saveEnabled) {
					SessionStore.session.setUnregisteredMode(false);
					mapModel.regionName.value = "";
					
					VirtualCardShortcutHelper.checkShortcuts();
					
					NewMainActivity.showSplash(fragment.requireActivity() as NewMainActivity, false)
				} else {
					mapModel.update()
					// Removing the earlier observer keeps repeated clicks from stacking observers
					// on loading.
					loadingObserver?.let { mapModel.loading.removeObserver(it) }
					val observer = ProfileObserver2(fragment, 17)
					loadingObserver = observer
					mapModel.loading.observe(
						fragment.viewLifecycleOwner,
						observer
					)
				}
				
			}
			else -> {
				fragment.showRegionPicker()
			}
		}
	}
	
}
