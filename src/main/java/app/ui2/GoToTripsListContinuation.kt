/*
 * Replaces the FastPayActivity's content with a new TripsListFragment, keeps a reference in
 * activity.tripsFragment, and sets a back arrow and the trips-history title. Unlike the other
 * navigation continuations here, it sends failures to the Android log with the stack trace.
 */
package app.ui2

import android.util.Log
import app.ui.TripsListFragment
import ru.cyvezo.transport.activity.FastPayActivity
import ru.ps55.omka.R

class GoToTripsListContinuation(private val activity: FastPayActivity) {

    suspend operator fun invoke() {
        // Re-applies the activity's current toolbar type before the fragments are swapped.
        activity.setToolbarType(activity.toolbarType, null)

        try {
            val tripsListFragment = TripsListFragment()
            activity.tripsFragment = tripsListFragment

            activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_transition_slide_in_top,      // enter
                    R.anim.fragment_transition_without_anim        // exit
                )
                .replace(R.id.content, tripsListFragment, "trips_list_fragment")
                .commit()

            // Устанавливаем кнопку Back в тулбаре
            activity.showBackArrow(true)
            activity.setToolbarTitle(activity.getString(R.string.appBarTitleTripsHistory), null, false)

        } catch (e: Exception) {
            Log.e("GoToTripsListContinuation", "Failed to show trips list", e)
        }
    }
}
