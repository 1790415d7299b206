package app.ui2

import android.util.Log
import app.ui.CardsListFragment
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.ps55.omka.R

internal class ShowCardListCoroutine(
    private val activity: CardWidgetShortcutConfigureActivity,
    private val slideInAnim: Boolean
) {

    fun run() {
        try {
            // The new list fragment is stored on the activity so the transaction below can add it.
            activity.regionMapBinding = CardsListFragment()
            val transaction = activity.supportFragmentManager.beginTransaction()
            val animation: Int =
                if (slideInAnim) R.anim.fragment_transition_slide_in_right
                else R.anim.fragment_transition_without_anim
            // The entry animation is always none; the screen going out slides away to the right,
            // and only when slideInAnim is true.
            transaction.setCustomAnimations(R.anim.fragment_transition_without_anim, animation).replace(
                R.id.content,
                activity.regionMapBinding!!,
                "card_list_fragment"
            )
            transaction.commit()
            // supportActionBar is read twice; the second read is asserted non-null with !!, so it must not
            // change in between.
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            val title: String = activity.getString(R.string.cardWidgetConfigSelectCardTitle)
            activity.updateToolbar(title, activity.subtitleText)
        } catch (e: Exception) {
            Log.e("ShowCardListCoroutine", "Failed to show card list", e)
        }
    }

}
