/*
 * Returns the host activity's default view-model creation extras for a fragment; requireActivity
 * throws when the fragment is detached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class FragmentExtrasGetter(private val fragment: Fragment) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        fun Fragment.getExtras(): CreationExtras = requireActivity().defaultViewModelCreationExtras

        return fragment.getExtras()
    }
}
