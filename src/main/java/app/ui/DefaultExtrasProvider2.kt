/*
 * Supplies CreationExtras for a lazily resolved ViewModelStoreOwner: the default extras of the
 * owner returned by unwrapViewModel when it has a default factory, otherwise CreationExtras.Empty.
 */
package app.ui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import app.util.ViewModelDelegates

class DefaultExtrasProvider2(private val owner: Lazy<ViewModelStoreOwner>) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val backStackEntry = ViewModelDelegates.unwrapViewModel(owner)
        val vswe = backStackEntry as? HasDefaultViewModelProviderFactory
        return vswe?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
