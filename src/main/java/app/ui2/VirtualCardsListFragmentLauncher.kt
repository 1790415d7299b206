/*
 * Opens the virtual cards list inside ProfileFragment's child container and keeps it in
 * paymentFragment. It then turns on the toolbar home button and sets the title. No exception is
 * caught here, so failures reach the caller.
 */
package app.ui2

import app.ui.VirtualCardsListFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class VirtualCardsListFragmentLauncher(private val fragment: ProfileFragment) {

    fun launch() {
        fragment.setToolbarType(fragment.toolbarType)
        fragment.loadingStart()
        fragment.paymentFragment = VirtualCardsListFragment()

        with(fragment.childFragmentManager.beginTransaction()){
            replace(R.id.content, fragment.paymentFragment!!, "virtual_list_fragment")
            commit()
        }
        fragment.setToolbarHomeButton(true)
        @Suppress("DEPRECATION")
        NewMainActivity.updateToolbarTitle(fragment.getString(R.string.settingsVirtualCards), null, fragment.activity as NewMainActivity, false)
    }
}
