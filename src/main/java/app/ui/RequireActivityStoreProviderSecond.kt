/*
 * Yields the activity's view model store per call, giving activity-scoped view models; an
 * unattached fragment makes requireActivity throw.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class RequireActivityStoreProviderSecond(private val fragment: Fragment) : Lambda<ViewModelStore>(0), Function0<ViewModelStore>
{
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
