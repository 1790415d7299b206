/*
 * Runs the region check of signup: it clears the stored map data when no region is set, checks the
 * session and turns unregistered mode on. isRegionSelected is posted true while this runs and
 * false when it ends.
 */
package ru.cyvezo.transport.fragment

import androidx.activity.ActivityUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.coroutines.CoroutineUtils
import app.prefs.SessionStore
import kotlin.coroutines.coroutineContext
import ru.cyvezo.transport.WorkerProvider

class SignupRegionFragmentViewModel(
    private val cityExport: WorkerProvider
) : ViewModel() {
    val isRegionSelected = MutableLiveData(true)

    suspend fun checkUnregisteredModeSupport() {
        try {
            isRegionSelected.postValue(true)
            if (SessionStore.region <= 0) {
                cityExport.getMap().clearMapData(ActivityUtils.mapDataKey())
            }
            cityExport.getCardWorker().checkSession()
            SessionStore.session.setUnregisteredMode(true)
            this.isRegionSelected.postValue(false)
        } catch (e: Exception) {
            // Any failure turns unregistered mode off, but only while the coroutine is still
            // active.
            if (CoroutineUtils.isActive(coroutineContext)) {
                SessionStore.session.setUnregisteredMode(false)
                this.isRegionSelected.postValue(false)
            }
        }
    }
}
