/*
 * Supplies the lazily resolved owner's view model store through a helper, passing it the lazy
 * owner and an expression label.
 */
package app.ui

import app.util.ViewModelHelpers
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

class ViewModelStoreProvider(private val owner: Lazy<*>) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        val ownerInstane = ViewModelHelpers.viewModelStore(owner, "owner.viewModelStore")
        return ownerInstane;
    }
}
