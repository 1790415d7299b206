package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.SessionManager
import app.ui.SetPrivateDataFieldsCoroutine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider

/**
 * The user's profile, shared by the activity's screens: the names are refreshed from the server
 * by update and sent to it by setFirstLastname.
 */
class ProfileViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val loading = MutableLiveData(false)
    val error = MutableLiveData<ViewModelException?>()
    /**
     * False while setFirstLastname runs, true once it has finished.
     */
    val busy = MutableLiveData(false)
    val userName = MutableLiveData<String?>()
    val userLastName = MutableLiveData<String?>()
    val nameErrorResId = MutableLiveData<Int>()
    val lastNameErrorResId = MutableLiveData<Int>()

    fun update() {
        viewModelScope.launch {
            loading.value = true
            // A failed refresh leaves the names already stored in the session; offline or without
            // an account there is nothing to fetch.
            try {
                if (App.isOnline && App.isUpdateAllowed && SessionManager.hasUserId()) {
                    cityExport.getSessionWorker().getProfileFirstName()
                    cityExport.getSessionWorker().getProfileLastName()
                }
            } catch (e: Exception) {
                if (isActive)
                    error.value = ViewModelException(e)
            }
            userName.value = SessionManager.getFirstName()
            userLastName.value = SessionManager.getLastName()
            loading.value = false
        }
    }

    fun setFirstLastname(firstName: String, lastName: String) {
        viewModelScope.launch {
            SetPrivateDataFieldsCoroutine(this@ProfileViewModel, firstName, lastName).run()
        }
    }
}
