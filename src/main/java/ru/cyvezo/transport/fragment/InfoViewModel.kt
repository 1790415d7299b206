/*
 * Fills the info screen's LiveData from the transaction worker. update() refreshes contact data
 * when App.isUpdateAllowed and posts any failure as an error. It then reads two stored values into
 * versionName and versionCode, and loading frames the whole sequence.
 */
package ru.cyvezo.transport.fragment

import app.util.AppHelpers
import app.util.ViewModelHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider

class InfoViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val versionName = MutableLiveData("")
    val versionCode = MutableLiveData("")
    val loading = MutableLiveData(false)
    val error = MutableLiveData<ViewModelException?>()
    fun update(){
        viewModelScope.launch {
            loading.value = true

            try{

                if (App.isUpdateAllowed) {
                    cityExport.getTransactionWorker()
                        .updateContact(AppHelpers.appLanguage())
                }
            } catch (e:Exception) {
                // A failure that arrives after the coroutine was cancelled is not posted.
                if(isActive)
                    ViewModelHelpers.postError(e, false, error)
            }
            try{
                // Each read has its own try, so a failure empties only that field, without
                // blanking the other or skipping the loading reset.
                versionName.value =  cityExport.getTransactionWorker().getSupportEmail()
            }
            catch (_: Exception){
                versionName.value =  ""
            }
            try{
                versionCode.value =  cityExport.getTransactionWorker().getUserName()
            }
            catch (_: Exception){
                versionCode.value =  ""
            }
            loading.value = false;
        }
    }

    /** The stored about-company text for the current region and language. */
    fun html(): String = cityExport.getTransactionWorker().normalizePhone(AppHelpers.appLanguage())

}
