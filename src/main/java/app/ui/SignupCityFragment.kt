/*
 * Shows the city step of signup. The city row and the Next button get BottomSheetClickListener
 * kinds 0 and 1. Three SignupObserver kinds follow the city name, error and loading state of the
 * activity-scoped RegionMapViewModel.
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
import ru.cyvezo.transport.fragment.SignupCityFragmentViewModel
import ru.ps55.omka.R

class SignupCityFragment : PlaceholderFragment() {

    lateinit var rootView: View

    var cityBottomSheet: CityBottomSheetFragment? = null

    lateinit var mFragmentManager: FragmentManager

    lateinit var currentName: TextView

    /**
     * This view model is scoped to the activity, so its city state is shared with other fragments
     * in the same activity.
     */
    val regionMapModel: RegionMapViewModel by activityViewModels()
    private val viewModel: SignupCityFragmentViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mFragmentManager = childFragmentManager
        val view = inflater.inflate(R.layout.fragment_signup_city, container, false)
        // The inflated view is not attached yet, so rootView here is the view itself.
        rootView = view.rootView

        view.findViewById<ConstraintLayout>(R.id.selectedCity).setOnClickListener(BottomSheetClickListener(this, 0))
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener(BottomSheetClickListener(this, 1))
        currentName = view.findViewById(R.id.selectedCityName)

        // The observers are bound to viewLifecycleOwner, so they stop with the view and are
        // removed when it is destroyed. This avoids duplicate observers when the view is
        // recreated.
        regionMapModel.cityName.observe(viewLifecycleOwner, SignupObserver(this, 0))
        regionMapModel.errorState.observe(viewLifecycleOwner, SignupObserver(this, 1))
        regionMapModel.loading.observe(viewLifecycleOwner, SignupObserver(this, 2))

        return view
    }

    companion object {

        const val DEFAULT_STATE = 0
    }
}
