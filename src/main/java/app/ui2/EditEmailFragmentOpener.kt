/*
 * Opens the email edit-and-confirm screen as a child of ProfileFragment in its content container
 * and keeps it in childFragment. It then turns on the toolbar home button and sets the email-edit
 * title on the hosting NewMainActivity.
 */
package app.ui2

import app.ui.EmailEditConfirmFragment
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class EditEmailFragmentOpener(private val fragment: ProfileFragment) {
    fun open() {
        val currentType = fragment.toolbarType
        // Passes the current type straight back, so the type itself does not change here.
        fragment.setToolbarType(currentType)
        fragment.childFragment = EmailEditConfirmFragment()
        val ft = fragment.childFragmentManager.beginTransaction()
        ft.setCustomAnimations(
            R.anim.fragment_transition_slide_in_left,
            R.anim.fragment_transition_without_anim
        )
        ft.add(R.id.content, fragment.childFragment!!, "edit_email_fragment")
        ft.commit()


        fragment.setToolbarHomeButton(true)

        NewMainActivity.updateToolbarTitle(
            fragment.getString(R.string.appBarTitleEmailEdit),
            null,
            fragment.activity as NewMainActivity,
            false
        )
    }
}
