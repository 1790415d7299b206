package app.ui

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Обёртка над лямбдой, приводящая её результат к `ViewModelStoreOwner`.
 */
class ViewModelProducerWrapper(
    private val producer: () -> Any
) : () -> ViewModelStoreOwner {
    /**
     * Throws ClassCastException if the producer returns something that is not a
     * ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStoreOwner = producer() as ViewModelStoreOwner
}
