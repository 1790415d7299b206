/*
 * Supplies a view model store owner by invoking the wrapped provider and casting its result, which
 * throws if that result is not an owner.
 */
package app.ui

import androidx.lifecycle.ViewModelStoreOwner
import kotlin.jvm.internal.Lambda

class ViewModelStoreOwnerProvider(private val provider: FragmentProvider) : Lambda<ViewModelStoreOwner>(0), Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        val obj: ViewModelStoreOwner = provider.invoke() as ViewModelStoreOwner;
        return obj;
    }
}
