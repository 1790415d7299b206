/*
 * Observes a nullable string and shows or hides one link row of the drawer bottom sheet. Mode 0
 * drives primaryText and the offer row; any other mode drives secondaryText and the documents row.
 * A row is visible only when its text is non-empty and App.linksEnabled is set, and the divider
 * below follows both rows.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import ru.cyvezo.transport.App

class VisibilityObserver(
    private val mode: Int,
    private val target: DrawerBottomSheetFragment
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (mode) {
            0 -> {
                // Null counts as empty and hides the row; a value that isn't a string throws
                // ClassCastException.
                val label = (value as String?) ?: ""
                target.primaryText = label
                if (label.length > 0 && App.linksEnabled) {
                    target.offer.visibility = View.VISIBLE
                    target.offerIcon.visibility = View.VISIBLE
                    target.offerLink.visibility = View.VISIBLE
                } else {
                    target.offer.visibility = View.GONE
                    target.offerIcon.visibility = View.GONE
                    target.offerLink.visibility = View.GONE
                }
                // The documents row keeps whatever the other mode last set, so the divider shows
                // if either row is visible; e.g. empty offer text with documents visible leaves it
                // shown.
                if (target.offer.visibility == View.VISIBLE ||
                    target.documents.visibility == View.VISIBLE
                ) {
                    target.supportBottomDivider.visibility = View.VISIBLE
                } else {
                    target.supportBottomDivider.visibility = View.GONE
                }
            }
            else -> {
                // The same rule as mode 0, applied to secondaryText and the documents row.
                val label = (value as String?) ?: ""
                target.secondaryText = label
                if (label.length > 0 && App.linksEnabled) {
                    target.documents.visibility = View.VISIBLE
                    target.documentsIcon.visibility = View.VISIBLE
                    target.documentsLink.visibility = View.VISIBLE
                } else {
                    target.documents.visibility = View.GONE
                    target.documentsIcon.visibility = View.GONE
                    target.documentsLink.visibility = View.GONE
                }
                if (target.offer.visibility == View.VISIBLE ||
                    target.documents.visibility == View.VISIBLE
                ) {
                    target.supportBottomDivider.visibility = View.VISIBLE
                } else {
                    target.supportBottomDivider.visibility = View.GONE
                }
            }
        }
    }
}
