/*
 * Click handler whose constructor action picks the destination: 0 opens signup with false; any
 * other value selects the profile tab.
 */
package app.ui2

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

internal class NewMainActivityClickListener(private val activity: NewMainActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.goToSignupFragment(false)
            else -> activity.selectProfileTab()
        }
    }

}
