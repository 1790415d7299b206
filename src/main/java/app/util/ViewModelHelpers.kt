package app.util

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.error.ViewModelException

/**
 * The app's shared helpers for view models.
 */
object ViewModelHelpers {

    /**
     * Hands a failed request to the screen: the error LiveData gets the exception, with onBack
     * telling the observer whether to leave the screen after showing it.
     */
    @JvmStatic
    fun postError(e: Exception, onBack: Boolean, target: MutableLiveData<in ViewModelException>) {
        target.value = ViewModelException(e, onBack)
    }

    /** The view model store of a lazily resolved owner; name is the expression named in errors. */
    @JvmStatic
    fun viewModelStore(owner: Lazy<*>, name: String): ViewModelStore {
        val value = owner.value ?: throw NullPointerException("$name must not be null")
        return (value as ViewModelStoreOwner).viewModelStore
    }
}
