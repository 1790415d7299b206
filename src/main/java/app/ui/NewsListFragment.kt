/*
 * Shows a paged news list in a RecyclerView with swipe-to-refresh and progress rows at both ends.
 * The view model's paging flow is collected for the view's lifetime into NewsAdapter, whose load
 * states drive the activity's loading indicator and stop the refresh spinner. Tapping an item
 * starts news navigation on the activity's scope unless the activity is already loading.
 */
package app.ui

import adapters.NewsAdapter
import adapters.ProgressAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.ui2.newsNavigationCoroutine
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.fragment.NewsListFragmentViewModel
import ru.ps55.omka.R

class NewsListFragment : HiltContextFragmentF() {
    lateinit var recyclerView : RecyclerView
    lateinit var adapter : NewsAdapter
    val viewModel: NewsListFragmentViewModel by viewModels()
    lateinit var swipeRefreshLayout : SwipeRefreshLayout
    var hasError = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_news_list, container, false)
        val loadIndicator = view.findViewById<FrameLayout>(R.id.loadIndicator)
        val _swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeReferesh)
        swipeRefreshLayout = _swipeRefreshLayout
        // A pull reloads the paging data from the start through the adapter rather than through
        // the view model.
        _swipeRefreshLayout.setOnRefreshListener {
            adapter.refresh()
        }
        val _recyclerView = view.findViewById<RecyclerView>(R.id.newsList)
        recyclerView = _recyclerView
        _recyclerView.layoutManager = LinearLayoutManager(
            activity
        )
        adapter = NewsAdapter()
        // The header ProgressAdapter follows the prepend load state and the footer one the append
        // state.
        recyclerView.adapter = adapter.withLoadStateHeaderAndFooter(ProgressAdapter(), ProgressAdapter())

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // collectLatest cancels an unfinished submitData when newer PagingData arrives;
                // exceptions from collecting are swallowed and collection stops.
                viewModel.pagingFlow.collectLatest(adapter::submitData)
            } catch (e: Exception) {

            }
        }

        // Every load-state change stops the swipe spinner; a refresh in Loading shows the activity
        // loader, any other refresh state hides it and resets hasError.
        adapter.addLoadStateListener { loadState ->
            swipeRefreshLayout.isRefreshing = false
            val activity = activity as NewMainActivity
            if (loadState.refresh == LoadState.Loading) {
                activity.loadingStart()
            }
            else {
                hasError = false
                activity.loadingEnd()
            }
        }
        adapter.onItemClickListener = { item ->
            val newsInfo = item as NewsInfo?
            if (newsInfo != null) {
                try {
                    val activity = this.activity as NewMainActivity
                    // Taps are ignored while the activity shows its loader, so navigation does not
                    // start in the middle of a refresh.
                    if (!activity.loading) {
                        val activity2 = (activity as NewMainActivity)
                        activity2.lifecycleScope.launch { activity2.newsNavigationCoroutine(newsInfo.id) }
                    }
                } catch (ignored: Exception) {

                }
            }
        }
        setHasOptionsMenu(true)
        return view
    }
}
