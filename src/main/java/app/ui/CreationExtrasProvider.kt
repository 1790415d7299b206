package app.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda
import app.util.ViewModelDelegates

/**
 * Returns the default CreationExtras of the lazily resolved owner, or empty extras.
 */
class CreationExtrasProvider(private val owner: Lazy<*>) : Lambda<CreationExtras>(0), Function0<CreationExtras>
{
    override fun invoke(): CreationExtras
    {
        // Resolving the lazy owner here means it is first created on this call.
        val ownerInstance = ViewModelDelegates.unwrapViewModel(owner)
        // Falls back to CreationExtras.Empty when the owner offers no default extras.
        return (ownerInstance as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
