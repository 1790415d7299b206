/*
 * Returns the host activity's ViewModelStore; requireActivity throws when the fragment is
 * detached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class FragmentStoreGetter(val fragment: Fragment) : () -> ViewModelStore {

    override fun invoke() = fragment.requireActivity().viewModelStore

}
