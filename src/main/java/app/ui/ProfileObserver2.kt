/*
 * One observer class serves many LiveData streams of a location screen, and the constructor's
 * caseIndex picks how each emitted value is cast and applied to the owner's views or parent
 * fragment. Indices 0 to 9 update the region, city, save button, error and loading state. Index 17
 * reacts to a false value by refreshing several view models and the bottom navigation, and every
 * other index calls owner.injectOnce. Each branch casts the value unchecked, so an observer must
 * be attached to a stream of the matching type or onChanged throws.
 */
package app.ui

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui2.ProfileFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.ps55.omka.R

class ProfileObserver2(private val owner: LocationFragment, private val caseIndex: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (caseIndex) {
            0 -> {
                // The cast is to a non-null String, so a null value throws here.
                owner.regionName.text = value as String
            }
            1 -> {
                // True shows the warning card and switches the button to the restart label; false
                // hides the card and restores the normal label.
                val loaded = value as Boolean
                owner.warningCard.visibility = if (loaded) View.VISIBLE else View.GONE
                owner.saveButton.setText(
                    owner.getString(
                        if (loaded) R.string.locationSaveButtonRestartText else R.string.locationSaveButtonText
                    )
                )
            }
            2 -> {
                val searching = value as Boolean
                owner.saveButton.visibility = if (searching) View.VISIBLE else View.GONE
            }
            3 -> {
                // Error and loading cases need the owner's parent to be a ProfileFragment:
                // requireParentFragment throws without a parent, and the cast fails for any other
                // type.
                val exception = value as ViewModelException
                // With onBack set the parent handles back first; handleError runs in both cases.
                if (exception.onBack) {
                    val parent = owner.requireParentFragment() as ProfileFragment
                    parent.handleBack()
                }
                val parent = owner.requireParentFragment() as ProfileFragment
                parent.handleError(exception.exception)
            }
            4 -> {
                val loading = value as Boolean
                if (loading) {
                    val parent = owner.requireParentFragment() as ProfileFragment
                    parent.loadingStart()
                } else {
                    val parent = owner.requireParentFragment() as ProfileFragment
                    parent.loadingEnd()
                }
            }
            5 -> {
                val cities = value as List<*>
                // Visibility is set in two steps: the size check gives INVISIBLE for zero or one
                // city and VISIBLE for more, then an empty list or disabled maps override it with
                // GONE. Example: one city with maps on leaves citySelector INVISIBLE while the
                // description, name and frame show.
                if (cities.size <= 1) {
                    owner.citySelector.visibility = View.INVISIBLE
                } else {
                    owner.citySelector.visibility = View.VISIBLE
                }
                if (cities.isEmpty()) {
                    owner.citySelector.visibility = View.GONE
                    owner.cityDescription.visibility = View.GONE
                    owner.currentNameCity.visibility = View.GONE
                    owner.selectedCityFrame.visibility = View.GONE
                } else if (!FeatureFlags.isMapsEnabled()) {
                    owner.citySelector.visibility = View.GONE
                    owner.cityDescription.visibility = View.GONE
                    owner.currentNameCity.visibility = View.GONE
                    owner.selectedCityFrame.visibility = View.GONE
                } else {
                    owner.cityDescription.visibility = View.VISIBLE
                    owner.currentNameCity.visibility = View.VISIBLE
                    owner.selectedCityFrame.visibility = View.VISIBLE
                }
            }
            6 -> {
                val name = value as String
                // An empty name falls back to the placeholder string.
                if (name.length > 0) {
                    owner.currentNameCity.text = name
                } else {
                    owner.currentNameCity.text = owner.getString(R.string.locationCityHolder)
                }
            }
            7 -> {
                val present = value as Boolean
                val view = owner.cityDescription
                // INVISIBLE rather than GONE keeps the description's space in the layout when it
                // is absent.
                if (present) {
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.INVISIBLE
                }
                val city = owner.currentNameCity
                val colorRes = if (present) {
                    R.color.locationCityNameActiveTextColor
                } else {
                    R.color.locationCityNameInactiveTextColor
                }
                // The city name color follows the same flag, resolved against the owner's context.
                city.setTextColor(ContextCompat.getColor(owner.requireContext(), colorRes))
            }
            8 -> {
                val searching = value as Boolean
                if (searching) {
                    owner.citySelector.visibility = View.INVISIBLE
                    owner.cityLoadingView.visibility = View.VISIBLE
                } else {
                    owner.cityLoadingView.visibility = View.INVISIBLE
                    // After a search ends, selector visibility is recomputed from the current maps
                    // value: GONE when maps are off, INVISIBLE for null or at most one entry,
                    // VISIBLE otherwise, matching the size rule of case 5.
                    val cityList = owner.locationModel.maps.value
                    if (!FeatureFlags.isMapsEnabled()) {
                        owner.citySelector.visibility = View.GONE
                    } else if (cityList == null || cityList.size <= 1) {
                        owner.citySelector.visibility = View.INVISIBLE
                    } else {
                        owner.citySelector.visibility = View.VISIBLE
                    }
                }
            }
            9 -> {
                val regions = value as List<*>
                if (regions.size > 1) {
                    owner.regionSelectArrow.visibility = View.VISIBLE
                    // With several regions the name opens RegionDialogClickListener with index 4;
                    // otherwise an empty listener replaces any earlier one, so clicks do nothing.
                    owner.regionName.setOnClickListener(RegionDialogClickListener(owner, 4))
                } else {
                    owner.regionSelectArrow.visibility = View.INVISIBLE
                    owner.regionName.setOnClickListener { }
                }
            }
            17 -> {
                val loaded = value as Boolean
                // Only a false value triggers work; true is ignored.
                if (!loaded) {
                    VirtualCardShortcutHelper.checkShortcuts()
                    // With no user id and no unregistered flag, the user is sent to signup and
                    // none of the refreshes below run.
                    if (!SessionStore.hasUserId() && !SessionStore.isUnregistered(false)) {
                        val activity = owner.requireActivity() as NewMainActivity
                        activity.goToSignupFragment(false)
                    } else {
                        // The NFC refresh happens only for a user with an id and hasNfcMode2 true.
                        val needNfcUpdate = if (!SessionStore.hasUserId()) {
                            false
                        } else {
                            FeatureFlags.hasNfcMode2()
                        }
                        if (needNfcUpdate) {
                            owner.virtualCardModel.clearPresentProfiles()
                            owner.virtualCardModel.updateCardsInfo()
                            val activity1 = owner.requireActivity() as NewMainActivity
                            activity1.updatePresentCardProfiles()
                        }
                        if (SessionStore.hasUserId()) {
                            owner.profileModel.update()
                        }
                        // These refreshes run for every user who is not sent to signup, with or
                        // without an id.
                        owner.favoriteCardsModel.updateFavoriteCardsList(false)
                        owner.newsModel.update()
                        owner.faqModel.update()
                        val virtualCardModel = owner.virtualCardModel
                        val nfcIsActivate = virtualCardModel.nfcStateData
                        val lifecycleOwner = owner.viewLifecycleOwner
                        // This replaces the earlier observer each time this branch runs (nothing
                        // else on this view observes it), with case 18, which goes to the else
                        // branch and calls injectOnce.
                        nfcIsActivate.removeObservers(lifecycleOwner)
                        val observer = ProfileObserver2(owner, 18)
                        nfcIsActivate.observe(lifecycleOwner, observer)

                        owner.infoModel.update()
                        owner.bannersModel.updateBannersList()
                        owner.servicesModel.updateServicesList()
                        // A failing cast or a detached fragment in requireActivity is caught and
                        // ignored, so the bottom navigation and profile tab steps are then skipped
                        // without notice.
                        try {
                            val activity2 = owner.requireActivity() as NewMainActivity
                            activity2.setupBottomNavigation(true)
                            val activity3 = owner.requireActivity() as NewMainActivity
                            activity3.selectProfileTab()
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
            else -> {
                // 10-16, default
                owner.injectOnce()
            }
        }
    }
}
