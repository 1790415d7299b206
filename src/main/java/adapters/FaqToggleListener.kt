/*
 * Toggles one FAQ row between expanded and collapsed when clicked, and uses the row's webFrame
 * visibility as the current state. Expanding adds the Faq to the adapter's expandedItems, switches
 * the icon to the collapse arrow, shows the web content and scrolls the list so the row's top
 * meets the list's top. Collapsing removes the Faq, restores the expand arrow and hides the
 * content again. Each instance holds the holder, adapter, item and position it acts on.
 */
package adapters

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.faq.Faq
import ru.ps55.omka.R

class FaqToggleListener(val holder: FaqAdapter.FaqViewHolder, val adapter: FaqAdapter, val faq: Faq, val position: Int, val mode: Int): View.OnClickListener {
    override fun onClick(v: View?) {
        // Mode 0 and every other mode value run the same expand and collapse steps.
        when (mode) {
            0 -> with(holder) {
                if (webFrame.visibility == View.GONE) {
                    // The adapter's recyclerView must be set before a click, since the scroll
                    // dereferences it with !!. The scroll target is the position captured when the
                    // listener was built, not the holder's current position.
                    with(adapter) {
                        expandedItems.add(faq)
                        expandIcon.setImageDrawable(ContextCompat.getDrawable(App.getContext(), R.drawable.ic_expand_less))
                        webView.visibility = View.VISIBLE
                        webFrame.visibility = View.VISIBLE
                        (recyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(this@FaqToggleListener.position, 0)
                    }
                } else {
                    with(adapter) {
                        // Removing the Faq from expandedItems keeps the adapter's record in step
                        // with the now hidden content.
                        expandedItems.remove(faq)
                        expandIcon.setImageDrawable(ContextCompat.getDrawable(App.getContext(), R.drawable.ic_expand_more))
                        webView.visibility = View.GONE
                        webFrame.visibility = View.GONE
                    }
                }
            }
            else -> with(holder) {
                if (webFrame.visibility == View.GONE) {
                    with(adapter) {
                        expandedItems.add(faq)
                        expandIcon.setImageDrawable(ContextCompat.getDrawable(App.getContext(), R.drawable.ic_expand_less))
                        webView.visibility = View.VISIBLE
                        webFrame.visibility = View.VISIBLE
                        (recyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(this@FaqToggleListener.position, 0)
                    }
                } else {
                    with(adapter) {
                        expandedItems.remove(faq)
                        expandIcon.setImageDrawable(ContextCompat.getDrawable(App.getContext(), R.drawable.ic_expand_more))
                        webView.visibility = View.GONE
                        webFrame.visibility = View.GONE
                    }
                }
            }
        }
    }
}
