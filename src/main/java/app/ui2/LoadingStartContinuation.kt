/*
 * Marks the NewMainActivity as loading, hides blueBG and shows one of the two loading views:
 * loadViewBlue when isBlue is true, otherwise loadView.
 */
package app.ui2

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

class LoadingStartContinuation(
    private val activity: NewMainActivity,
    private val isBlue: Boolean
) {
    suspend operator fun invoke() {
        try {
            activity.loading = true
            activity.blueBG.visibility = View.GONE

            // Each branch hides the other view, so the two are never visible together.
            if (isBlue) {
                activity.loadViewBlue.visibility = View.VISIBLE
                activity.loadView.visibility = View.GONE
            } else {
                activity.loadView.visibility = View.VISIBLE
                activity.loadViewBlue.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }
}
