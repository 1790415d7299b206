package app.ui

import androidx.fragment.app.Fragment
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Supplies the hosting activity's default view model factory.
 */
class DefaultViewModelFactoryLambda(private val fragment: Fragment) : Lambda<Any>(0), Function0<Any> {

    override fun invoke(): Any {
        // Throws IllegalStateException when the fragment is not attached to an activity.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
