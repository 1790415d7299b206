/*
 * Opens a news item over the home screen. It hides two toolbar icons and asks the payment worker
 * to delete the item within the view model's scope. It then slides a news fragment into the
 * content container and switches the toolbar to an up arrow and the news title.
 */
package app.ui

import android.view.View
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.ps55.omka.R

fun openPinnedNews(owner: HomeFragment, item: NewsInfo) {
    owner.pinnedNewsPending = false
    // Any failure while hiding the icons is ignored, such as a host that is not this activity.
    try {
        (owner.activity as NewMainActivity).toolbarHomeProfileIcon.visibility = View.GONE
        (owner.activity as NewMainActivity).toolbarHomeNewsIconHolder.visibility = View.GONE
    } catch (ignored: Exception) {
    }
    val viewModel = owner.newsViewModel2
    viewModel.viewModelScope.launch {
        viewModel.cityExport.getPaymentWorker().deleteNews(item.id)
    }
    owner.virtualCardSheet = NewsFragment(item.id)
    val fm = owner.getChildFragmentManager()
    val ft = fm.beginTransaction()
    ft.setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
    ft.add(R.id.content, owner.virtualCardSheet!!, "news_fragment")
    ft.commit()
    (owner.getActivity() as NewMainActivity).setHomeAsUpEnabled(true)
    NewMainActivity.updateToolbarTitle(owner.getString(R.string.appBarTitleNews), null, (owner.getActivity() as NewMainActivity), false)
}
