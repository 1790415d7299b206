/*
 * Shows the given sectors in a RecyclerView. When a sector is tapped, it is passed to the hosting
 * CardWidgetConfigureActivity through applySector.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.SectorAdapter
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.ps55.omka.R

class VirtualCardsListFragment2(val sectors: List<CardSectorItem>): HiltFragmentTwo() {
    private lateinit var adapter: SectorAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The view returned by the superclass is ignored; this fragment's own layout is inflated
        // and returned instead.
        super.onCreateView(inflater, container, savedInstanceState)


        val view = inflater
                .inflate(R.layout.fragment_virtual_cards_list, container,
                        false)

        adapter = SectorAdapter(requireContext(), sectors)
        recyclerView = view.findViewById(R.id.cardsList)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter


        // The activity is cast at click time, so a host other than CardWidgetConfigureActivity, or
        // a detached fragment, makes the tap throw.
        adapter.onSectorClick = { item ->
            val activity = activity as CardWidgetConfigureActivity
            activity.applySector(item.sector)
        }

        // This marks the fragment as taking part in the options menu.
        setHasOptionsMenu(true)


        return view
    }

}
