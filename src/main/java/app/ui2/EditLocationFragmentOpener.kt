/*
 * Works like the email opener, with three differences: it starts the fragment's loading state
 * first, stores the location editor in dataFragment, and adds it without custom animations.
 */
package app.ui2

import app.ui.LocationFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class EditLocationFragmentOpener(private val fragment: ProfileFragment) {
    fun open() {
        val currentType = fragment.toolbarType
        fragment.setToolbarType(currentType)

        fragment.loadingStart()

        // Stored in dataFragment rather than childFragment, so any email editor reference stays in
        // place.
        fragment.dataFragment = LocationFragment()
        val ft = fragment.childFragmentManager.beginTransaction()
        ft.add(R.id.content, fragment.dataFragment!!, "edit_location_fragment")
        ft.commit()


        fragment.setToolbarHomeButton(true)

        NewMainActivity.updateToolbarTitle(
            fragment.getString(R.string.appBarTitleLocationEdit),
            null,
            fragment.activity as NewMainActivity,
            false
        )
    }
}
