package app.ui

import app.util.ViewModelHelpers
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

// Supplies the view model store of the lazily resolved owner.
internal class OwnerViewModelStoreLambda(
    private val owner: Lazy<*>
) : () -> ViewModelStore {
    /**
     * Runs on each invoke, so the owner is resolved when the store is first needed.
     */
    override operator fun invoke(): ViewModelStore = ViewModelHelpers.viewModelStore(owner, "owner.viewModelStore")
}
