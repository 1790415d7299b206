/*
 * Lists the trips held by an activity-scoped SharedCardInfoViewModel in a vertical RecyclerView,
 * and opens a TripInfoBottomSheet for a tapped trip. The adapter takes the trips value once, at
 * view creation, and nothing here observes later changes. If the LiveData has no value yet, the
 * list stays empty. At most one sheet is tracked at a time.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.TripAdapter
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.trip.TripItem
import ru.ps55.omka.R

class TripsListFragment : HiltFragmentBase2() {
    private val cardViewModel: SharedCardInfoViewModel by activityViewModels()
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TripAdapter
    private var tripInfoSheet: TripInfoBottomSheet? = null
    private lateinit var mFragmentManager: FragmentManager
    private lateinit var root: View


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        mFragmentManager = this.childFragmentManager
        val view = inflater.inflate(R.layout.fragment_trips_list, container, false)
        // The view was inflated without attaching it to a parent, so this is the inflated view
        // itself.
        root = view.rootView
        val trips = cardViewModel.trips.value ?: emptyList()
        
        adapter = TripAdapter(requireContext(), trips)
        recyclerView = view.findViewById(R.id.tripsList)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        
        adapter.onTripClick = { trip: TripItem ->
            tripInfoSheet?.let {
                // A visible previous sheet is dismissed first. The new sheet gets the root height
                // read at tap time, after layout has run, and is shown on the child fragment
                // manager.
                if (it.isVisible) it.dismiss()
            }

            tripInfoSheet = TripInfoBottomSheet(trip, root.height)
            tripInfoSheet?.show(mFragmentManager, "TripInfoBottomSheet")
        }
        setHasOptionsMenu(true)
        
        return view
    }
}
