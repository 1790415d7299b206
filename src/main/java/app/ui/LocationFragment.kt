/*
 * Lets the user choose a region and, when the maps flag is on, a city, then save that choice.
 * onCreateView inflates the layout, binds the views and registers LiveData observers that turn the
 * location model's names, lists, loading state, errors and messages into view changes. The arrow
 * and name taps open bottom-sheet pickers that pass the chosen item back to the location model,
 * which then pushes new values through the same observers. Loading flags from several
 * activity-shared models are merged into the parent's loading indicator. The pickers and observers
 * depend on root and mFragmentManager, which are set in onCreateView, and the parent must be a
 * ProfileFragment because it is cast to that type.
 */
package app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import app.ui2.ProfileFragment
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.LocationFragmentViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.circleProgressView.CircleProgressView
import ru.ps55.omka.R

class LocationFragment : HiltFragmentBaseB() {

    companion object {

        const val DEFAULT_INDEX = 0

    }

    /**
     * Its height is used as the height of both picker sheets. Because the view is inflated with
     * attachToRoot false, v.rootView is v itself at that point.
     */
    private lateinit var root: View

    /**
     * Scoped to this fragment, unlike the models below, which are activity-scoped and so are
     * shared with other screens of the same activity.
     */
    val locationModel: LocationFragmentViewModel by viewModels()

    /**
     * Only read when building the city description text.
     */
    val regionMapModel: RegionMapViewModel by activityViewModels()

    val faqModel: FaqViewModel by activityViewModels()

    val newsModel: NewsViewModel by activityViewModels()

    val infoModel: InfoViewModel by activityViewModels()

    val bannersModel: BannersViewModel by activityViewModels()

    val servicesModel: ServicesViewModel by activityViewModels()

    val favoriteCardsModel: FavoriteCardsViewModel by activityViewModels()

    val profileModel: ProfileViewModel by activityViewModels()

    val virtualCardModel: VirtualCardViewModel by activityViewModels()

    lateinit var cityLoadingView: CircleProgressView

    lateinit var regionName: TextView

    lateinit var cityDescription: TextView

    lateinit var currentNameCity: TextView

    lateinit var saveButton: Button

    lateinit var warningCard: View

    lateinit var regionSelectArrow: ImageView

    lateinit var citySelector: ImageView

    lateinit var selectedCityFrame: View

    /**
     * Set to childFragmentManager, so the picker sheets are child fragments of this fragment.
     */
    private lateinit var mFragmentManager: FragmentManager

    /**
     * Kept so that a sheet that is still showing can be dismissed before a new one replaces it.
     */
    private var regionDialog: RegionBottomSheetFragment? = null

    private var cityDialog: CityBottomSheetFragment? = null

    // Shows the parent's loading state while any of the shared models is still loading
    fun injectOnce() {
        // The parent's loading state is recomputed from every shared flag on each change, so one
        // model finishing never hides another's spinner. A null flag counts as not loading. Both
        // card flags, preloadRunning and cardsUpdating, are checked and observed.
        if (
            virtualCardModel.preloadRunning.value == true ||
            virtualCardModel.cardsUpdating.value == true ||
            faqModel.loading.value == true ||
            newsModel.loading.value == true ||
            infoModel.loading.value == true ||
            servicesModel.loading.value == true ||
            bannersModel.loading.value == true ||
            favoriteCardsModel.loading.value == true) {
            (requireParentFragment() as ProfileFragment).loadingStart()
        }
        else {
            (requireParentFragment() as ProfileFragment).loadingEnd()
        }
    }

    /**
     * Opens the city sheet only when isLoading is exactly false (null also blocks it), maps are
     * enabled and there are at least two cities. A selectedId of -1 stands for no selection.
     */
    fun showCityPicker() {
        if (locationModel.isLoading.value == false) {
            if (FeatureFlags.isMapsEnabled()) {
                // Dismissing first keeps a second tap from stacking two sheets.
                if (cityDialog?.isVisible == true) {
                    cityDialog?.dismiss()
                }

                // With zero or one city there is nothing to choose, so no sheet is built. For
                // example, maps holding 1 city leaves cityDialog as it was.
                if ((locationModel.maps.value ?: emptyList()).size > 1) {
                    cityDialog = CityBottomSheetFragment(
                        cities = locationModel.maps.value ?: emptyList(),
                        selectedId = locationModel.selectedCityId.value ?: -1,
                        height = root.height
                    )
                    cityDialog?.let { dialog ->
                        dialog.onCitySelected = { newCity ->
                            locationModel.selectCity(newCity)
                        }
                        dialog.show(mFragmentManager, "CityBottomSheetDialogFragment")
                    }
                }
            }
        }
    }

    /**
     * Works like showCityPicker but ignores the loading state and the maps flag, so it can open
     * while the location data is still loading.
     */
    fun showRegionPicker() {
        if (regionDialog?.isVisible == true) {
            regionDialog?.dismiss()
        }
        if ((locationModel.regions.value ?: emptyList()).size > 1) {
            regionDialog = RegionBottomSheetFragment(
                regions = locationModel.regions.value ?: emptyList(),
                selectedId = locationModel.selectedRegionId.value ?: -1,
                height = root.height
            )
            regionDialog?.let { dialog ->
                dialog.onRegionSelected = { regionItem ->
                    locationModel.selectRegion(regionItem)
                }
                dialog.show(mFragmentManager, "RegionBottomSheetDialogFragment")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The view returned by the base class is discarded; the fragment returns its own inflated
        // layout.
        super.onCreateView(inflater, container, savedInstanceState)

        mFragmentManager = childFragmentManager

        // Starts the load before any observers exist. Since LiveData hands the latest value to
        // each new observer, no result is lost.
        locationModel.update()

        val v = inflater.inflate(R.layout.fragment_location, container, false)

        root = v.rootView

        cityLoadingView = v.findViewById(R.id.circleProgressView)
        
        cityLoadingView.setSpinningBarLength(90.0f)

        cityLoadingView.setSpinSpeed(5.0f)

        regionSelectArrow = v.findViewById(R.id.regionSelectArrow)

        regionSelectArrow.setOnClickListener { view: View ->

            showRegionPicker()

        }

        citySelector = v.findViewById(R.id.citySelectArrow)

        citySelector.setOnClickListener { view: View ->

            showCityPicker()

        }

        warningCard = v.findViewById(R.id.warningCard)

        saveButton = v.findViewById(R.id.buttonSave)

        // invokeOnCompletion fires whether the save job completes normally, fails or is cancelled,
        // so the reload runs every time and the save button is re-evaluated against the stored
        // session.
        saveButton.setOnClickListener { view: View ->

            locationModel.save().invokeOnCompletion {

                locationModel.update()

            }

        }

        // The emitted value is ignored, since injectOnce re-reads every flag itself.
        newsModel.loading.observe(viewLifecycleOwner) {

            injectOnce()

        }

        faqModel.loading.observe(viewLifecycleOwner) {

            injectOnce()

        }

        infoModel.loading.observe(viewLifecycleOwner) {

            injectOnce()

        }

        // Both card flags feed into injectOnce.
        virtualCardModel.cardsUpdating.observe(viewLifecycleOwner) {

            injectOnce()

        }

        virtualCardModel.preloadRunning.observe(viewLifecycleOwner) {

            injectOnce()

        }

        bannersModel.loading.observe(viewLifecycleOwner) {

            injectOnce()

        }

        servicesModel.loading.observe(viewLifecycleOwner) {

            injectOnce()

        }

        favoriteCardsModel.loading.observe(viewLifecycleOwner) {

            injectOnce()

        }

        // Looked up but kept only as a local, so nothing below updates it.
        val regionDescription: TextView = v.findViewById(R.id.selectedRegionDescription)

        cityDescription = v.findViewById(R.id.selectedCityDescription)

        regionName = v.findViewById(R.id.selectedRegionName)

        currentNameCity = v.findViewById(R.id.selectedCityName)

        // Tapping the city name opens the same picker as the arrow.
        currentNameCity.setOnClickListener { view: View ->

            showCityPicker()

        }

        selectedCityFrame = v.findViewById(R.id.selectedCity)

        // With maps off the city row stays hidden, because the maps-only observers that could show
        // it again are never registered.
        if (!FeatureFlags.isMapsEnabled()) {
            citySelector.visibility = View.GONE
            cityDescription.visibility = View.GONE
            currentNameCity.visibility = View.GONE
            selectedCityFrame.visibility = View.GONE
        }

        // A null or empty name both clears the text and hides the view, so no blank line takes up
        // space.
        locationModel.regionName.observe(viewLifecycleOwner) { newRegionName ->

            regionName.text = newRegionName ?: ""

            if (newRegionName.isNullOrEmpty()) {
                regionName.visibility = View.GONE
            }
            else {
                regionName.visibility = View.VISIBLE
            }

        }

        // A null value is skipped, which leaves the spinner in its current state.
        locationModel.isLoading.observe(viewLifecycleOwner) { newLoading ->

            newLoading?.let { isLoading ->
                cityLoadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
                if (isLoading) {
                    cityLoadingView.spin()
                }
                else {
                    cityLoadingView.stopSpinning()
                }
            }

        }

        // Save is enabled only if the region differs from the session's region and isActive is
        // true. For example, with session region 5 and selected region 5 the button stays disabled
        // even while isActive is true.
        locationModel.isActive.observe(viewLifecycleOwner) { saveEnabled ->

            saveButton.isEnabled = locationModel.selectedRegionId.value != SessionStore.session.region && saveEnabled!!

        }

        // removeError is in finally, so it runs whether or not starting the activity throws, and
        // also when the value is null.
        locationModel.error.observe(viewLifecycleOwner) { error ->

            try {
                error?.let {
                    startActivity(
                        Intent(context, ErrorActivity::class.java).apply {

                            putExtra("error", error)

                        }
                    )
                }
            }
            finally {
                locationModel.removeError()
            }

        }

        // Follows the same pattern as the error observer. It builds the Intent from activity
        // rather than context and calls removeMessage in finally.
        locationModel.message.observe(viewLifecycleOwner) { message ->

            try {
                message?.let {
                    startActivity(
                        Intent(activity, MessageActivity::class.java).apply {

                            putExtra("message", message)

                        }
                    )
                }
            }
            finally {
                locationModel.removeMessage()
            }

        }

        // A new region list resets the city row; the cities observer shows the arrow and warning
        // again once cities for the region arrive. It is observed before the city observers, so
        // values that arrive together while the screen is stopped are applied in the order they
        // load in.
        locationModel.regions.observe(viewLifecycleOwner) { regions ->

            currentNameCity.text = ""
            warningCard.visibility = View.GONE
            citySelector.visibility = View.GONE
            currentNameCity.visibility = View.GONE
            selectedCityFrame.visibility = View.GONE

            // Asks for a new layout pass and redraw after several visibility changes at once.
            root.requestLayout()
            root.invalidate()
        }

        if (FeatureFlags.isMapsEnabled()) {
            // Shows the warning and the arrow only when there are more than one city. For example,
            // 3 cities show both, while 0 or 1 hides both.
            locationModel.maps.observe(viewLifecycleOwner) { cities ->
                warningCard.visibility = if (cities.size > 1) View.VISIBLE else View.GONE
                citySelector.visibility = if (cities.size > 1) View.VISIBLE else View.GONE
                root.requestLayout()
                root.invalidate()
            }

            // A null name is shown as empty text.
            locationModel.mapName.observe(viewLifecycleOwner) { newCityName ->
                currentNameCity.text = newCityName ?: ""
            }

            // The description is built from the activity-shared regionMapModel, not from
            // locationModel, and is only written when the flag is true.
            locationModel.citySelected.observe(viewLifecycleOwner) { newCitySelected ->
                if (newCitySelected == true) {
                    cityDescription.text = "${regionMapModel.regionName.value} - " +
                            "${regionMapModel.cityName.value}"
                }
            }

            // A second observer on isLoading, so both run on every change. While loading is true
            // and there is no city name yet, it shows the arrow, the name and the frame.
            locationModel.isLoading.observe(viewLifecycleOwner) { loaded ->
                if (loaded == true) {
                    if (locationModel.mapName.value.isNullOrBlank()) {
                        citySelector.visibility = View.VISIBLE
                        currentNameCity.visibility = View.VISIBLE
                        selectedCityFrame.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Needed so that onOptionsItemSelected is called for this fragment.
        setHasOptionsMenu(true)

        return v

    }

    /**
     * On home, control goes to the parent's handleBack. The return value is still the base class's
     * result, so this fragment does not by itself report the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val result = super.onOptionsItemSelected(item)

        when (item.itemId) {

            android.R.id.home -> {
                (requireParentFragment() as ProfileFragment).handleBack()
            }

        }

        return result

    }

}
