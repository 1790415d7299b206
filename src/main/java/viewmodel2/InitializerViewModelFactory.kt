/*
 * Creates ViewModels from a list of initializers, each pairing a class with a builder lambda. Only
 * the overload that takes CreationExtras works; the single-argument create always throws.
 */
package viewmodel2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class InitializerViewModelFactory(
    vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        throw UnsupportedOperationException(
            "Factory.create(String) is unsupported.  This Factory requires" +
                " `CreationExtras` to be passed into `create` method."
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The fold calls every initializer whose class equals modelClass exactly and keeps the
        // last result. A subclass does not match, and when two entries share a class, both run and
        // the later one wins.
        val viewModel = initializers.fold(null as ViewModel?) { acc, viewModelInitializer ->
            if (viewModelInitializer.clazz == modelClass) viewModelInitializer.initializer(extras) as? ViewModel else acc
        }
        // If no initializer matches, requireNotNull throws IllegalArgumentException naming the
        // class.
        requireNotNull(viewModel) { "No initializer set for given class ${modelClass.name}" }
        return viewModel as T
    }
}
