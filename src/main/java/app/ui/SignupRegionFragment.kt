/*
 * Sets up the region-picking signup screen. Taps on the selected-region row and on the Next button
 * both go to RegionClickListener, which receives mode 0 or 1 to tell them apart. The three
 * RegionMapViewModel streams feed SignupRegionObserver, which receives index 0, 1 or 2 to tell
 * them apart. Results from those listeners come back through the mutable fields below.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel
import ru.ps55.omka.R

/**
 * Signup step for choosing a region; name, error and loading state come from the activity-scoped
 * RegionMapViewModel, the unregistered-mode check from SignupRegionFragmentViewModel.
 */
class SignupRegionFragment : PlaceholderFragment() {

    /**
     * Set in onCreateView, so reading it before the view exists throws.
     */
    lateinit var root: View
    /**
     * The child fragment manager, kept for dialogs or sheets opened from inside this screen.
     */
    lateinit var mFragmentManager: FragmentManager
    lateinit var currentName: TextView
    /**
     * Null until something assigns a bottom sheet.
     */
    var bindingHolder: RegionBottomSheetFragment? = null
    // Id of the region picked here, -1 until one is picked.
    var selectedIndex = -1
    /**
     * Starts true for each new fragment instance.
     */
    var isFirstLoad = true

    /**
     * Scoped to the activity, so every fragment using it shares one region name, error and loading
     * state.
     */
    val regionMapViewModel: RegionMapViewModel by activityViewModels()
    /**
     * Without `by`, this holds a Lazy, and the view model is only created when `.value` is read.
     */
    val signupViewModel = viewModels<SignupRegionFragmentViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mFragmentManager = childFragmentManager
        val view = inflater.inflate(R.layout.fragment_signup_region, container, false)
        // The view is not attached yet, so rootView is the inflated view itself.
        root = view.rootView
        view.findViewById<ConstraintLayout>(R.id.selectedRegion).setOnClickListener(RegionClickListener(this, 0))
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener(RegionClickListener(this, 1))
        currentName = view.findViewById(R.id.selectedRegionName)

        // Tied to viewLifecycleOwner, so these observers stop when the view is destroyed and each
        // new view registers a fresh set.
        regionMapViewModel.regionName.observe(viewLifecycleOwner, SignupRegionObserver(this, 0))
        regionMapViewModel.errorState.observe(viewLifecycleOwner, SignupRegionObserver(this, 1))
        regionMapViewModel.loading.observe(viewLifecycleOwner, SignupRegionObserver(this, 2))
        return view
    }
}
