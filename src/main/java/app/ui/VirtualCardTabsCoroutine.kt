package app.ui

import android.view.View
import app.prefs.Logging
import kotlinx.coroutines.delay

/**
 * The FastPay card screen's counterpart of [cardScrollCoroutine]: after a short delay the pager is
 * reloaded and moved to the saved card; a cancelled delay leaves the views untouched.
 */
suspend fun virtualCardTabsCoroutine(owner: NfcReadFragment) {
    try {
        delay(200L)
    } catch (ignored: Exception) {
        return
    }
    try {
        val cardAdapter = owner.virtualCardAdapter
        cardAdapter.reloadItems()
        cardAdapter.notifyDataSetChanged()
        owner.vcardVM.updateCardsInfo(false)
        owner.tabLayout.visibility = (if (cardAdapter.itemCount > 1) View.VISIBLE else View.GONE)
        if (cardAdapter.itemCount > 1) {
            Logging.log("CARD-SCROLLER", "SET 1", false)
            owner.cardScroller.setCurrentItem(owner.getSavedCardPosition(), true)
        }
    } catch (ignored2: Exception) {
    }
}
