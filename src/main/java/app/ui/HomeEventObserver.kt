/*
 * Routes LiveData changes to a NewsFragment, and the kind fixed at construction picks the
 * reaction: 0 toggles the activity's loading indicator, 1 shows a non-null news item, and any
 * other kind triggers back navigation.
 */
package app.ui

import androidx.lifecycle.Observer
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.news.News

class HomeEventObserver(private val target: NewsFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                if (value as Boolean) {
                    (target.activity as NewMainActivity).loadingStart()
                } else {
                    (target.activity as NewMainActivity).loadingEnd()
                }
            }

            1 -> {
                (value as News?)?.let {
                    target.showNews(it)
                }
            }

            else -> {
                // requireActivity throws when the fragment has no activity, and that exception is
                // silently ignored here.
                try {
                    (target.requireActivity() as NewMainActivity).onBackPressed()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
