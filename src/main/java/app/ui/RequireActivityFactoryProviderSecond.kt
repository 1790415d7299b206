/*
 * Produces the activity view model factory through the shared helper, which receives this fragment
 * plus a label describing the expression it resolves.
 */
package app.ui

import app.util.ScreenHelpers
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class RequireActivityFactoryProviderSecond(private val fragment: Fragment) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory>
{
    override fun invoke(): ViewModelProvider.Factory {
        return ScreenHelpers.activityFactory(fragment, "requireActivity().defaultViewModelProviderFactory")
    }
}
