/*
 * Waits 200 ms, then reloads the card adapter, has the view model refresh card info, shows the tab
 * strip only for more than one card, and then animates the pager to the selected card.
 */
package app.ui

import android.view.View
import app.prefs.Logging
import kotlinx.coroutines.delay

suspend fun cardScrollCoroutine(owner: VirtualCardFragment2) {
    try {
        delay(200L)
    } catch (ignored: Exception) {
        // If the coroutine is cancelled during the wait, it ends before any view is touched.
        return
    }
    try {
        val cardAdapter = owner.virtualCardAdapter
        cardAdapter.reloadItems()
        cardAdapter.notifyDataSetChanged()
        val viewModel = owner.getVirtualCardViewModel()
        viewModel.updateCardsInfo(false)
        val tabLayout = owner.tabLayout
        tabLayout.visibility = (if (cardAdapter.itemCount > 1) View.VISIBLE else View.GONE)
        if (cardAdapter.itemCount > 1) {
            Logging.logger.log("CARD-SCROLLER", "SET 1", false)
            owner.cardScroller.setCurrentItem(owner.getSelectedCardIndex(), true)
        }
        tabLayout.visibility = (if (cardAdapter.itemCount > 1) View.VISIBLE else View.GONE)
    } catch (ignored2: Exception) {
    }
}
