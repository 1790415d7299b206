/*
 * Returns the hosting activity's default view-model creation extras; requireActivity throws if the
 * fragment is not attached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class FragmentCreationExtrasProducer(private val fragment: Fragment) : Function0<CreationExtras> {
    override operator fun invoke(): CreationExtras {
        val activity = fragment.requireActivity()
        return activity.defaultViewModelCreationExtras
    }
}
