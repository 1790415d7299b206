/*
 * Switches the profile fragment to the device list: it shows loading, replaces the content view
 * with a new DeviceListFragment, then turns on the home button and sets the toolbar title.
 */
package app.ui2

import app.ui.DeviceListFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class GoToDevicesListCoroutine( private val fragment: ProfileFragment) {
    operator fun invoke() {
        fragment.setToolbarType(fragment.toolbarType)
        fragment.loadingStart()
        fragment.mainFragment = DeviceListFragment()
        // commit() is asynchronous, so the new fragment attaches after this method returns.
        fragment.childFragmentManager.beginTransaction()
            .replace(R.id.content, fragment.mainFragment!!, FRAGMENT_DEVICES_LIST_TAG).commit()

        fragment.setToolbarHomeButton(true)
        NewMainActivity.updateToolbarTitle(
            fragment.getString(R.string.appBarTitleDevices),
            null,
            fragment.activity as NewMainActivity,
            false
        )
    }

    companion object {
        private const val FRAGMENT_DEVICES_LIST_TAG = "devices_fragment"
    }
}
