/*
 * Click listener that forwards a tap to the owning fragment's host activity as drawer item 14,
 * whatever the action value is.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

class NavigateToMainListener(
    val owner: PlaceholderFragment,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                try {
                    // If the activity is missing or is another type, the cast throws and the catch
                    // turns the click into a no-op.
                    val activity = owner.activity as NewMainActivity
                    activity.handleDrawerItem(14)
                    return
                } catch (ignored: Exception) {}
            }
            else -> {
                try {
                    val activity = owner.activity as NewMainActivity
                    activity.handleDrawerItem(14)
                    return
                } catch (ignored: Exception) {}
            }
        }
    }
}
