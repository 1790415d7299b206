package app.ui

import app.util.ScreenHelpers
import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0

// Supplies the default view model factory of the fragment's activity.
internal class FragmentViewModelFactoryLambda(
    private val fragment: Fragment
) : Function0<Any?> {
    /**
     * Calls requireActivity when invoked, so it throws if the fragment is not attached to an
     * activity at that moment.
     */
    override operator fun invoke(): Any? = ScreenHelpers.activityFactory(this.fragment, "requireActivity().defaultViewModelProviderFactory")
}
