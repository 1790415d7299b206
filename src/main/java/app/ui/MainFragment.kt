/*
 * Shows the FAQ screen: it inflates the layout, binds the support button to ClickDispatcher with
 * index 7, and fills a list from the services snapshot. It then registers four MainScreenObserver2
 * observers, using indices 0 to 3, for FAQs, error, loading and the selected tab. onAttach starts
 * the FAQ update before these observers exist.
 */
package app.ui

import adapters.FaqAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui2.ClickDispatcher
import ru.cyvezo.transport.fragment.FaqFragmentViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.ps55.omka.R

class MainFragment : PlaceholderFragment() {

    /**
     * These lateinit views are assigned only in onCreateView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var faqList: RecyclerView

    lateinit var adapter: FaqAdapter

    lateinit var supportButton: Button
    lateinit var supportDivider: View

    /**
     * This view model is scoped to this fragment, while the two activityViewModels are shared with
     * other fragments of the same activity.
     */
    val faqFragmentViewModel by viewModels<FaqFragmentViewModel>()
    val servicesViewModel by activityViewModels<ServicesViewModel>()

    private val viewModel by activityViewModels<FaqViewModel>()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The update starts before the view exists, but LiveData hands its latest value to
        // observers once the view lifecycle becomes active.
        viewModel.update()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_faq, container, false)

        supportButton = view.findViewById(R.id.buttonSupport)
        supportDivider = view.findViewById(R.id.buttonSupportDivider)
        supportButton.setOnClickListener(ClickDispatcher(this, 7))

        faqList = view.findViewById(R.id.faqList)
        // The adapter gets a one-time snapshot of services, or an empty list when it is null.
        // Later changes to services are not observed here.
        adapter = FaqAdapter(servicesViewModel.services.value ?: listOf())

        faqList.layoutManager = LinearLayoutManager(activity)
        faqList.adapter = adapter

        // Tying observers to viewLifecycleOwner removes them when the view is destroyed, so
        // recreating the view does not stack duplicates.
        viewModel.faqs.observe(viewLifecycleOwner, MainScreenObserver2(this, 0))
        viewModel.error.observe(viewLifecycleOwner, MainScreenObserver2(this, 1))
        viewModel.loading.observe(viewLifecycleOwner, MainScreenObserver2(this, 2))
        faqFragmentViewModel.selectedTab.observe(viewLifecycleOwner, MainScreenObserver2(this, 3))

        setHasOptionsMenu(true)
        return view
    }
}
