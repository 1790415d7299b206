package app.ui

import android.support.v4.media.a_2
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

/**
 * Supplies the host activity's view model store, shared across all its fragments.
 */
class RequireActivityStoreProviderSecond(private val fragment: Fragment) : Lambda<ViewModelStore>(0), Function0<ViewModelStore>
{
    override fun invoke(): ViewModelStore {
        // Requires an attached activity; invoking while detached throws.
        return a_2.c(fragment, "requireActivity().viewModelStore")
    }
}
