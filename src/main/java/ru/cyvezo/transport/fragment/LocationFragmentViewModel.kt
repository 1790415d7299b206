/*
 * Keeps a region and city picker's state as LiveData for a screen to observe. The suspend
 * functions loadRegions and loadMaps fill regions and maps from cityExport.map. Each then picks a
 * default: the session's stored region, or the city saved in the region group's preferences,
 * falling back to the first entry. selectRegion only records a pending choice, which save later
 * persists to preferences and SessionStore before reloading the profile. selectCity writes to
 * SessionStore at once. Failures in save are posted to error.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import app.util.AppHelpers
import app.util.ViewModelHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.LocationUpdateCoroutine
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

class LocationFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    var regionId: Int
    var settingsVersion: Int
    var configFlag: Int
    /**
     * These three are read from SessionStore once, at construction, and nothing in this class
     * writes them back or reads them again.
     */
    init {
        this.regionId = SessionStore.region
        this.settingsVersion = SessionStore.regionGroup
        this.configFlag = SessionStore.SessionManager.city
    }

    /**
     * Starts true, is set false only while save stores a region, and is set true again afterwards.
     */
    val isActive = MutableLiveData<Boolean>(true)
    val error = MutableLiveData<ViewModelException>()
    val isLoading = MutableLiveData<Boolean>(false)

    val isMapVisible = MutableLiveData<Boolean>(false)
    val isRegionVisible = MutableLiveData<Boolean>(false)
    val isInfoVisible = MutableLiveData<Boolean>(false)
    val isEmpty = MutableLiveData<Boolean>(true)

    val regions = MutableLiveData<List<RegionItem>>()
    val regionName = MutableLiveData<String>("")
    val selectedGroup = MutableLiveData<Int>()
    /**
     * Holds the pending region: loadRegions sets it from the stored region, selectRegion
     * overwrites it, and save looks the region up by this id.
     */
    val selectedRegionId = MutableLiveData<Int>()

    val maps = MutableLiveData<List<MapListItem>>()
    val mapName = MutableLiveData<String>("")
    val selectedCityId = MutableLiveData<Int>()
    val citySelected = MutableLiveData<Boolean>(false)
    val message = MutableLiveData<String?>()

    /**
     * Reloads the region list and, with maps enabled, the cities of the stored region.
     */
    fun update() {
        // The coroutine object is built with this view model and then invoked inside
        // viewModelScope, so its work is cancelled when the view model is cleared.
        viewModelScope.launch { LocationUpdateCoroutine(this@LocationFragmentViewModel)() }
    }

    /**
     * A region picked in the sheet is only held here until save; re-posting isActive lets the
     * screen compare it with the stored region again.
     */
    fun selectRegion(region: RegionItem) {
        selectedRegionId.value = region.id
        regionName.value = region.name
        selectedGroup.value = region.group
        isActive.value = true
    }

    /**
     * A city of the stored region applies at once.
     */
    fun selectCity(city: MapListItem) {
        selectedCityId.value = city.id
        mapName.value = city.name
        // Unlike a region, the city id goes straight to SessionStore, with no save step.
        SessionStore.setCity(city.id)
        citySelected.value = true
    }

    /**
     * Stores the picked region the same way the region step of sign-up does and reloads the
     * profile of that region. Saving is blocked while it runs.
     */
    fun save(): Job = viewModelScope.launch {
        // If regions is not loaded, or nothing in it has the pending id (for example,
        // selectedRegionId is still null), save returns without touching isActive or any stored
        // value.
        val region = regions.value?.find { it.id == selectedRegionId.value } ?: return@launch
        isActive.value = false
        try {
            // The group is written to both the settings store and SessionStore. commit() writes
            // the id synchronously. loadProfile runs only after both values are stored.
            Settings.SharedPrefs.putInt(region.group, "settings", "region-group")
            SessionStore.regionGroup = region.group
            App.prefs.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("region", region.id).commit()
            SessionStore.region = region.id
            SessionStore.loadProfile()
        } catch (e: Exception) {
            // Any exception, including one from loadProfile, ends up in error. Values stored
            // before the failure stay stored.
            ViewModelHelpers.postError(e, false, error)
        }
        // Reached after success and after a caught failure alike, so saving is possible again.
        isActive.value = true
    }

    fun removeError() {
        // Setting null leaves no pending error for observers.
        error.value = null
    }

    fun removeMessage() {
        message.value = null
    }

    suspend fun loadRegions() {
        Logging.log("Location", "start getRegions", false)
        val map = cityExport.map
        // The app language is the one value passed to both clearMapData and getRegions.
        val token = AppHelpers.appLanguage()
        map.clearMapData(token)
        regions.value = map.getRegions(token)
        Logging.log("REgions", regions.value?.size.toString(), false)
        // Prefers the session's stored region, else the first entry. For example, stored region 7
        // with the list [3, 5] selects 3. With an empty or null list, all three values become
        // null.
        selectedRegionId.value = (regions.value?.find { it.id == SessionStore.region } ?: regions.value?.firstOrNull())?.id
        regionName.value = (regions.value?.find { it.id == selectedRegionId.value } ?: regions.value?.firstOrNull())?.name
        selectedGroup.value = (regions.value?.find { it.id == selectedRegionId.value } ?: regions.value?.firstOrNull())?.group
        Logging.log("Location", "end getRegions", false)
    }

    suspend fun loadMaps() {
        Logging.log("Location", "start getMaps", false)
        // Cities are fetched only when the session has a user id or isUnregistered(false) holds.
        // Otherwise the list is emptied and the city is reset to id 0.
        if(SessionStore.SessionManager.hasUserId() || SessionStore.SessionManager.isUnregistered(false)) {
            maps.value = cityExport.map.getMapListItems(
                SessionStore.region,
                AppHelpers.appLanguage()
            )
            if (maps.value.isNullOrEmpty()) {
                selectedCityId.value = 0
                mapName.value = ""
            } else {
                // The saved city id comes from the preferences file named after the current region
                // group, defaulting to 0 when none is stored.
                val sharedPrefs = App.getContext().getSharedPreferences(
                    SettingsKeys.getRegionalSettingsGroupName(
                        SessionStore.regionGroup
                    ), Context.MODE_PRIVATE
                )

                val value = sharedPrefs.getInt(
                    "city",
                    0
                )

                // Uses the saved city if the list contains it, else the first. For example, saved
                // 0 with cities [12, 15] selects 12. first() cannot throw here because the list
                // was checked as non-empty.
                val item = maps.value?.find { it.id == value } ?: maps.value?.first()

                selectedCityId.value = item?.id
                mapName.value = item?.name
            }
        } else {
            maps.value = listOf()
            selectedCityId.value = 0
            mapName.value = ""
        }
        Logging.log("Location", "end getMaps", false)
    }
}
