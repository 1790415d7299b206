/*
 * Turns a tap in the drawer bottom sheet into one action, chosen by the integer type given at
 * construction. Most types call the fragment's selectMenuItem and then ask the hosting
 * NewMainActivity to switch tab or handle a drawer item, usually with the same number. Others open
 * a link built from the fragment's primary or secondary text, and type 0 only closes the sheet's
 * dialog. Types mostly share an action in pairs, and any type outside 0 to 23 behaves like type 1.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

class MenuClickListener(
    private val fragment: DrawerBottomSheetFragment,
    private val type: Int
) : View.OnClickListener {
    /**
     * The clicked view is never read; only type decides the action. Every branch that reaches the
     * activity casts it to NewMainActivity, so the fragment must be attached to that activity when
     * the tap arrives, or the cast throws.
     */
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                // If the fragment has no dialog, the null-aware call makes this tap do nothing.
                fragment.dialog?.dismiss()
            }
            1 -> {
                // Each navigating branch marks the menu item before it calls the activity. Here
                // item 13 goes with the map tab, and the else branch repeats this same pair for
                // unknown types.
                fragment.selectMenuItem(13)
                (fragment.activity as NewMainActivity).selectMapTab()
            }
            2 -> {
                fragment.selectMenuItem(17)
                (fragment.activity as NewMainActivity).handleDrawerItem(17)
            }
            3 -> {
                fragment.selectMenuItem(17)
                (fragment.activity as NewMainActivity).handleDrawerItem(17)
            }
            4 -> {
                fragment.selectMenuItem(15)
                (fragment.activity as NewMainActivity).handleDrawerItem(15)
            }
            5 -> {
                fragment.selectMenuItem(15)
                (fragment.activity as NewMainActivity).handleDrawerItem(15)
            }
            6 -> {
                fragment.selectMenuItem(14)
                (fragment.activity as NewMainActivity).handleDrawerItem(14)
            }
            7 -> {
                fragment.selectMenuItem(14)
                (fragment.activity as NewMainActivity).handleDrawerItem(14)
            }
            8 -> {
                fragment.selectMenuItem(12)
                (fragment.activity as NewMainActivity).handleDrawerItem(12)
            }
            9 -> {
                fragment.selectMenuItem(12)
                (fragment.activity as NewMainActivity).handleDrawerItem(12)
            }
            10 -> {
                // Types 10, 12 and 13 open primaryText, while types 14, 15 and 16 open
                // secondaryText.
                fragment.openLink(fragment.primaryText)
            }
            11 -> {
                fragment.selectMenuItem(10)
                (fragment.activity as NewMainActivity).selectProfileTab()
            }
            12 -> {
                fragment.openLink(fragment.primaryText)
            }
            13 -> {
                fragment.openLink(fragment.primaryText)
            }
            14 -> {
                fragment.openLink(fragment.secondaryText)
            }
            15 -> {
                fragment.openLink(fragment.secondaryText)
            }
            16 -> {
                fragment.openLink(fragment.secondaryText)
            }
            17 -> {
                fragment.selectMenuItem(10)
                (fragment.activity as NewMainActivity).selectProfileTab()
            }
            18 -> {
                // Types 18 and 19 mark item 11 and leave the choice between card and home screen
                // to the activity.
                fragment.selectMenuItem(11)
                (fragment.activity as NewMainActivity).goToCardOrHome()
            }
            19 -> {
                fragment.selectMenuItem(11)
                (fragment.activity as NewMainActivity).goToCardOrHome()
            }
            20 -> {
                fragment.selectMenuItem(18)
                (fragment.activity as NewMainActivity).selectHomeTab()
            }
            21 -> {
                fragment.selectMenuItem(18)
                (fragment.activity as NewMainActivity).selectHomeTab()
            }
            22 -> {
                fragment.selectMenuItem(16)
                (fragment.activity as NewMainActivity).handleDrawerItem(16)
            }
            23 -> {
                fragment.selectMenuItem(16)
                (fragment.activity as NewMainActivity).handleDrawerItem(16)
            }
            else -> {
                fragment.selectMenuItem(13)
                (fragment.activity as NewMainActivity).selectMapTab()
            }
        }
    }
}
