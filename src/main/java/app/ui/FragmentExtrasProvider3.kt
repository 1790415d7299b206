/*
 * Supplies the host activity's default view-model creation extras; requireActivity makes it throw
 * if called before the fragment is attached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class FragmentExtrasProvider3(private val fragment: Fragment) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val activity = fragment.requireActivity()
        return activity.defaultViewModelCreationExtras
    }
}
