/*
 * Opens the payment method list inside ProfileFragment's own child container and keeps it in
 * serviceFragment. It then turns on the toolbar home button and sets the title.
 */
package app.ui2

import app.ui.PaymethodListFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class PaymethodsFragmentLauncher(private val fragment: ProfileFragment) {

    fun launch() {
        fragment.setToolbarType(fragment.toolbarType)
        fragment.loadingStart()
        fragment.serviceFragment = PaymethodListFragment()

        with(fragment.childFragmentManager.beginTransaction()){
            replace(R.id.content, fragment.serviceFragment!!, "paymethods_fragment")
            commit()
        }
        fragment.setToolbarHomeButton(true)
        @Suppress("DEPRECATION")
        NewMainActivity.updateToolbarTitle(fragment.getString(R.string.appBarTitlePaymethods), null, fragment.activity as NewMainActivity, false)
    }
}
