/*
 * Applies LiveData updates to a MainFragment and its NewMainActivity host. The integer kind chosen
 * at construction decides both how the untyped value is cast and where it goes, so each instance
 * must observe the LiveData that matches its kind.
 */
package app.ui

import androidx.lifecycle.Observer
import app.error.ViewModelException
import ru.cyvezo.transport.api.models.faq.Faq
import ru.cyvezo.transport.activity.NewMainActivity

class MainScreenObserver2(
        private val owner: MainFragment,
        private val kind: Int
) : Observer<Any?> {
    override fun onChanged (value: Any?) {
        when (kind) {
            0 -> {
                val list = value as List<Faq>
                owner.adapter.faqs = list
                owner.adapter.notifyDataSetChanged()
                owner.faqList.setHasFixedSize(true)
            }
            1 -> {
                val event = value as ViewModelException
                // When onBack is set, the activity goes back first, and the failure is reported
                // only after that.
                if (event.onBack) {
                    (owner.activity as NewMainActivity).onBackPressed()
                }
                (owner.activity as NewMainActivity).onLoadFailure(event.exception)
            }
            2 -> {
                val loading = value as Boolean
                if (loading) {
                    (owner.activity as NewMainActivity).loadingStart()
                }
                else {
                    (owner.activity as NewMainActivity).loadingEnd()
                }
            }
            else -> {
                // The value is passed straight to View.setVisibility, so the support button and
                // its divider always share one state.
                val visibility = value as Int
                owner.supportButton.setVisibility(visibility)
                owner.supportDivider.setVisibility(visibility)
            }
        }
    }
}
