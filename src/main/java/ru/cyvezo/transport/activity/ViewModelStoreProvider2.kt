/*
 * A function object that, on each call, reads and returns the wrapped activity's view-model store.
 */
package ru.cyvezo.transport.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider2(private val activity: ComponentActivity) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }

}
