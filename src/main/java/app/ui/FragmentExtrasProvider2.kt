/*
 * Supplies the hosting activity's default view model creation extras to a fragment;
 * requireActivity throws if the fragment is not attached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class FragmentExtrasProvider2(
    val fragment: Fragment
) : Function0<CreationExtras> {
    override fun invoke() = fragment.requireActivity().defaultViewModelCreationExtras
}
