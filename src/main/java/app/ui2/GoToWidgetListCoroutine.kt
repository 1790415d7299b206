package app.ui2

import app.ui.CardsListFragment
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.ps55.omka.R

/**
 * animateIn picks the slide-in animation as the second argument of setCustomAnimations; otherwise
 * both animations are the no-op one.
 */
fun goToWidgetListCoroutine(activity: CardWidgetConfigureActivity, animateIn: Boolean) {
    try {
        activity.pendingAction = CardsListFragment()
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fragment_transition_without_anim,
            if (animateIn) R.anim.fragment_transition_slide_in_right else R.anim.fragment_transition_without_anim)
        transaction.replace(R.id.content, activity.pendingAction!!, "card_list_fragment")
        transaction.commit()
        // The action bar is read twice; if it is null, the back arrow is left as it is.
        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }
        activity.setToolbarText(activity.getString(R.string.cardWidgetConfigSelectCardTitle), activity.defaultSubtitle)
    } catch (ex: Exception) {}
}
