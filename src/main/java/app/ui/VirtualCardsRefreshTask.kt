package app.ui

import android.util.Log
import app.ui2.ProfileFragment

class VirtualCardsRefreshTask(private val fragment: VirtualCardsListFragment) {
    fun run() {
        try {
            val adapter = fragment.adapter
            adapter.loadCards()
            adapter.notifyDataSetChanged()
            // With no cards left the parent is cast to ProfileFragment and switches to the
            // settings list; a different parent throws, and the catch logs it.
            if (fragment.adapter.itemCount < 1) {
                (fragment.requireParentFragment() as ProfileFragment).goToSettingsListFragment(true)
            } else {
                // Only a non-empty list marks the cards present and reloads the restorable ones.
                fragment.viewModelDelegate.cardsPresentFlag.value = true
                fragment.viewModelDelegate.checkRestorableCards()
            }
        } catch (ex: Exception) {
            Log.w("VirtualCardsRefreshTask", "Refreshing virtual cards failed", ex)
        }
    }
}
