package app.ui

import androidx.appcompat.widget.d_2
import kotlin.jvm.functions.Function0

// Supplies the view model store of the lazily resolved owner.
internal class OwnerViewModelStoreLambda(
    private val owner: u1.e_2<*>
) : Function0<Any?> {
    /**
     * Runs on each invoke, so the owner is resolved when the store is first needed.
     */
    override operator fun invoke(): Any? = d_2.d(owner, "owner.viewModelStore")
}
