package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda
import viewmodel.ViewModelDelegates

/**
 * Prefers the owner's default factory, otherwise the fragment's own default factory.
 */
class ViewModelFactoryProvider(private val fragment: Fragment, private val owner: Lazy<*>) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory>
{
    override fun invoke(): ViewModelProvider.Factory
    {
        // The owner is resolved only when a factory is actually requested.
        val ownerInstance = ViewModelDelegates.ownerValue(owner)
        // A non-HasDefaultViewModelProviderFactory owner falls through to the fragment's factory.
        return (ownerInstance as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
