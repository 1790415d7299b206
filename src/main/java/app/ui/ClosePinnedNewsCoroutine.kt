/*
 * Closes the pinned news, removes the virtual card sheet if one is shown, and resets the toolbar
 * to the city name. The whole sequence sits in one try block that swallows every exception,
 * including a failed cast when the activity is not a NewMainActivity, so a failing step silently
 * skips the steps after it.
 */
package app.ui

import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

fun closePinnedNews(homeFragment: HomeFragment) {
        try {
            homeFragment.pinnedNewsClosed = true
            homeFragment.updateNewsScroller()
            // Runs only when a sheet exists, and removes it through the child fragment manager
            // with custom animations.
            homeFragment.virtualCardSheet?.let { fragment ->
                val transaction = homeFragment.childFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.fragment_transition_without_anim,
                    R.anim.fragment_transition_slide_in_bottom
                )
                transaction.remove(fragment)
                transaction.commit()
            }
            (homeFragment.activity as NewMainActivity).setHomeAsUpEnabled(false)
            (homeFragment.activity as NewMainActivity).setToolbarTitles(
                homeFragment.regionMapViewModel.cityName.value ?: "",
                null,
                true,
                true
            )
        } catch (_: Exception) {
        }
    }
