/*
 * Hands back the hosting activity's ViewModelStore on every call; requireActivity throws when the
 * fragment is not attached.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/** Предоставляет Activity-scoped ViewModelStore для фрагментов */
class ActivityViewModelStoreProvider(private val fragment: Fragment) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore =
        fragment.requireActivity().viewModelStore
}
