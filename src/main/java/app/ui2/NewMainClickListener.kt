/*
 * Click listener for NewMainActivity that opens the city picker only when nothing is loading,
 * checkForDataRefresh is true and more than one city is known; both variant branches do the same
 * thing.
 */
package app.ui2

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

// variant selects which click handler this instance serves
internal class NewMainClickListener(
    private val activity: NewMainActivity,
    private val checkForDataRefresh: Boolean,
    private val variant: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (variant) {
            0 -> {
                val noValue = NewMainActivity.NO_VALUE
                if (!activity.loading && checkForDataRefresh) {
                    val payload = activity.cities
                    // Example: with only one city loaded, or cities still null, the click does
                    // nothing.
                    if (payload != null && payload.isNotEmpty() && payload.size > 1) {
                        activity.showCityPicker()
                    }
                }
            }

            else -> {
                val noValue = NewMainActivity.NO_VALUE
                if (!activity.loading && checkForDataRefresh) {
                    val payload = activity.cities
                    if (payload != null && payload.isNotEmpty() && payload.size > 1) {
                        activity.showCityPicker()
                    }
                }
            }
        }
    }
}
