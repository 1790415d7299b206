/*
 * Opens the trip history list inside TransportCardFragment. It sets the toolbar type, swaps in a
 * new TripsListFragment sliding in from the top, shows the home button and sets the title. Steps
 * run in order, and any exception stops the rest silently while keeping the steps already done.
 */
package app.ui2

import app.ui.TripsListFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

/**
 * Действие для [TransportCardFragment.goToTripsListFragment]
 */
class TripsListLambda(private val fragment: TransportCardFragment) {

    fun run () {
        fragment.setToolbarType(fragment.showMessage)
        try {
            fragment.miscFragment = TripsListFragment()

            val transaction = fragment.childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.fragment_transition_slide_in_top,
                R.anim.fragment_transition_without_anim)
            // The non-null assertion relies on the assignment a few lines above.
            transaction.replace(R.id.content, fragment.miscFragment!!, "trips_list_fragment")
            transaction.commit()
            fragment.setToolbarHomeButton(true)
            NewMainActivity.updateToolbarTitle(
                fragment.getString(R.string.appBarTitleTripsHistory),
                null,
                fragment.activity as NewMainActivity,
                false
            )
        } catch (ignored: Exception) {
        }
    }
}
