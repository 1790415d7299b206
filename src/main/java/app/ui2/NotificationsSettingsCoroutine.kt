/*
 * Replaces the profile fragment's content with a NotificationsFragment held in cardFragment,
 * sliding it in from the left. It then enables the toolbar home button and sets the
 * notifications-edit title; unlike the favorite cards screen, it starts no loading indicator.
 */
package app.ui2

import app.ui.NotificationsFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

suspend fun ProfileFragment.notificationsSettingsCoroutine() {
    setToolbarType(toolbarType)
    cardFragment = NotificationsFragment()
    childFragmentManager.beginTransaction().run {
        setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
        replace(R.id.content, cardFragment!!,
            "edit_notifications_fragment"
        )
        commit()
    }
    setToolbarHomeButton(true)
    NewMainActivity.updateToolbarTitle(
        getString(R.string.appBarTitleNotificationsEdit), null, activity as NewMainActivity
    )
}
