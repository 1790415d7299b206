package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prefs.FeatureFlags
import ru.cyvezo.transport.WorkerProvider

class NotificationsFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val notificationsEnabled = MutableLiveData(false)

    init {
        // Read once at creation; later flag changes are not reflected until a new instance is
        // made.
        notificationsEnabled.value = FeatureFlags.isNewsEnabled()
    }
}
