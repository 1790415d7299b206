/*
 * Loads the banner list for the session's region, city and app language inside viewModelScope, and
 * sets loading to true while the work runs. A feature flag gates everything: a disabled or
 * unreadable flag publishes an empty list. When App.refreshRequired is set, a storage refresh is
 * tried before the stored list is read. Any other failure publishes an empty list, unless the
 * coroutine has already been cancelled.
 */
package ru.cyvezo.transport.fragment

import app.util.AppHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.banner.Banner

class BannersViewModel : ViewModel {
    val cityExport: WorkerProvider;
    val banners = MutableLiveData<List<Banner>>(emptyList());
    val loading = MutableLiveData(false);

    constructor(cityExport: WorkerProvider) {
        this.cityExport = cityExport;
    }

    fun updateBannersList() {
        viewModelScope.launch {
            try {
                // Setting value directly works here because viewModelScope runs its coroutines on
                // the main thread.
                loading.value = true;

                val newBanners: List<Banner>;

                // Only a banners flag of exactly 1 turns loading on. A null features object throws
                // at !!, and that also counts as disabled.
                val bannersEnabled = try {
                    FeatureFlags.features!!.banners == 1
                } catch (error: Exception) {
                    false
                };

                if (bannersEnabled) {
                    // A failed refresh is ignored; the list is loaded anyway
                    try {
                        if (App.refreshRequired) {
                            cityExport.storage.refreshBanners(SessionStore.region, SessionStore.city, AppHelpers.appLanguage());
                        }
                    } catch (error: Exception) {}

                    // A failure here is not swallowed the way the refresh failure is; it reaches
                    // the outer catch, which clears the list.
                    newBanners = cityExport.storage.getBanners(SessionStore.region, SessionStore.city, AppHelpers.appLanguage());
                } else {
                    newBanners = emptyList();
                }

                banners.value = newBanners;

                loading.value = false;
            } catch (error: Exception) {
                // If the scope was cancelled, for example after the view model was cleared, the
                // catch leaves both LiveData values as they were.
                if (coroutineContext.isActive) {
                    loading.value = false;
                    banners.value = emptyList();
                }
            }
        }
    }
}
