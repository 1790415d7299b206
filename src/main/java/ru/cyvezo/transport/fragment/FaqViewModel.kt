/*
 * Loads the FAQ list for the session's region, city and app language into LiveData for a screen to
 * observe. update() runs on viewModelScope and returns an empty list when the FAQ feature flag is
 * off. Otherwise it asks the balance worker to refresh its copy when App.isUpdateAllowed, then
 * reads the stored copy, so a failed refresh still shows whatever was kept before. The list it
 * reads also sets FeatureFlags.setFaqAllowed.
 */
package ru.cyvezo.transport.fragment

import app.util.AppHelpers
import app.util.ViewModelHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.SessionManager
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.faq.Faq

class FaqViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val loading = MutableLiveData(false)
    val faqs = MutableLiveData<List<Faq>>()
    val error = MutableLiveData<ViewModelException?>()


    fun update() {
        viewModelScope.launch {
            loading.value = true;
            // Loading is cleared before the early return, so a disabled flag never leaves the
            // indicator on, and the worker is not called at all.
            if(!FeatureFlags.isFaqEnabled()) {
                faqs.value = emptyList()
                FeatureFlags.setFaqAllowed(false)
               loading.value = false
                return@launch
            }
            try {

                if (App.isUpdateAllowed) {
                    cityExport.getBalanceWorker()
                        .updateFaq(
                            SessionManager.getRegion(),
                            SessionManager.getCity(),
                            AppHelpers.appLanguage()
                        )
                }
            } catch (e:Exception) {
                // A failure that arrives after the coroutine was cancelled is not posted, since
                // isActive is false by then.
                if (isActive)
                    ViewModelHelpers.postError(e, false, error)
            }

            // read the stored list, refreshed above when possible
            val rst = cityExport
                .getBalanceWorker()
                .getFaq(
                    SessionManager.getRegion(),
                    SessionManager.getCity(),
                    AppHelpers.appLanguage()
                )
            faqs.value = rst
            // An empty stored list sets the flag to false, and one or more entries set it to true.
            FeatureFlags.setFaqAllowed(rst.isNotEmpty())
            loading.value = false
        }
    }
}
