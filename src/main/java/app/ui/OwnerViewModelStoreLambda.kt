package app.ui

import androidx.appcompat.widget.d_2
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

// Supplies the view model store of the lazily resolved owner.
internal class OwnerViewModelStoreLambda(
    private val owner: Lazy<*>
) : () -> ViewModelStore {
    /**
     * Runs on each invoke, so the owner is resolved when the store is first needed.
     */
    override operator fun invoke(): ViewModelStore = d_2.d(owner, "owner.viewModelStore")
}
