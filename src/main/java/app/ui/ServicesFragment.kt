/*
 * Services screen. It inflates the services layout and routes the card button's clicks through
 * ClickDispatcher, hiding the button when FeatureFlags.isCardAllowedAny() is false. It subscribes
 * MainScreenObserver instances to the loading, services and uiState streams of an activity-scoped
 * ServicesViewModel. When built with a ServiceItem, it logs that item's URL and opens it at once
 * through the inherited openWebService.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.ui2.ClickDispatcher
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesFragmentViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.utils.DynamicGridView
import ru.ps55.omka.R
import adapters.ServiceAdapter

class ServicesFragment(private val serviceItem: ServiceItem? = null) : BaseWebServiceParentFragment() {
    private val fragmentViewModel: ServicesFragmentViewModel by viewModels()
    /**
     * Shared with the hosting activity and its other fragments, while fragmentViewModel belongs to
     * this fragment alone.
     */
    private val viewModel: ServicesViewModel by activityViewModels()

    lateinit var servicesTable: DynamicGridView
    lateinit var adapter: ServiceAdapter
    private lateinit var goToCardButton: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_services, container, false)
        goToCardButton = view.findViewById<View>(R.id.cardButton).apply {
            setOnClickListener(ClickDispatcher(this@ServicesFragment, 14))
            if (!FeatureFlags.isCardAllowedAny()) visibility = View.GONE
        }

        servicesTable = view.findViewById(R.id.servicesTable)

        // Bound to viewLifecycleOwner, so the observers are dropped when the view is destroyed.
        // Each stream gets a different integer, from 0 to 2.
        viewModel.loading.observe(viewLifecycleOwner, MainScreenObserver(this, 0))
        viewModel.services.observe(viewLifecycleOwner, MainScreenObserver(this, 1))
        viewModel.uiState.observe(viewLifecycleOwner, MainScreenObserver(this, 2))
        Logging.logger.log("SERVICE_ONCREATE", "${serviceItem?.url ?: "NULL"}", false)

        setHasOptionsMenu(true)
        // Runs only after the layout and observers are in place; with a null serviceItem nothing
        // is opened.
        serviceItem?.let { openWebService(it) }
        return view
    }

    companion object {
        const val defaultIndex: Int = 0
    }
}
