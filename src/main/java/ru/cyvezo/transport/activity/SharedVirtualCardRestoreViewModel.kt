/*
 * Holds untyped shared state for restoring virtual cards: remote card list, restore operation and
 * extra data.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.WorkerProvider

class SharedVirtualCardRestoreViewModel(val cityExport: WorkerProvider) : ViewModel() {

    val remoteVirtualCards = MutableLiveData<Any>()
    val restoreOperation = MutableLiveData<Any>()
    val restoreExtraDataList: HashMap<Any, Any> = hashMapOf<Any, Any>()

}
