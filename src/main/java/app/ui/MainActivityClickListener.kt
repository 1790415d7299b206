/*
 * Switches the NewMainActivity tab from a HomeFragment click. linkKind 0 selects the profile tab;
 * any other value selects the map tab.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

class MainActivityClickListener(val owner: HomeFragment, val linkKind: Int): View.OnClickListener {
    override fun onClick(v: View?) {
        when (linkKind) {
            0 -> {
                (owner.requireActivity() as NewMainActivity).selectProfileTab()
            }
            else -> {
                (owner.activity as NewMainActivity).selectMapTab()
            }
        }
    }

}
