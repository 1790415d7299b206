/*
 * Holds title and subtitle text, both empty at first. On creation it launches OfferLoader and
 * DrawerRegulationsLoad on this view model.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.DrawerRegulationsLoad
import app.ui.OfferLoader
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider

class DrawerBottomSheetFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val title = MutableLiveData("")
    val subtitle = MutableLiveData("")

    init {
        viewModelScope.launch {
            OfferLoader(this@DrawerBottomSheetFragmentViewModel).load()
        }
        // These are separate launches in viewModelScope, which uses a SupervisorJob, so a failure
        // in one loader does not cancel the other.
        viewModelScope.launch {
            DrawerRegulationsLoad(this@DrawerBottomSheetFragmentViewModel)()
        }
    }
}
