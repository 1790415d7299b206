/*
 * Keeps the region and city choice for a map screen and loads both through cityExport.map,
 * publishing the results through LiveData. update() runs updateBody on viewModelScope, with
 * loading set to true around it and errorState cleared before and after. updateBody clears map
 * data when online, then fetches regions. When there is no user id, it also checks the session.
 * Finally it saves and fetches the city maps if the feature and session rules allow it.
 * selectRegion writes the new region to preferences and SessionStore before calling update, so
 * every later fetch uses it. The current city comes from the "city" key in the regional
 * preferences group, falling back to the first map item.
 */
package ru.cyvezo.transport.fragment

import android.content.Context
import android.location.Location
import app.util.AppHelpers
import app.util.ViewModelHelpers
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import app.ui.RegionsListLoader
import app.ui.SelectMapCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.rustore.geo.data.MarkerEntity

class RegionMapViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val maps: MutableLiveData<List<MapListItem>> = MutableLiveData()

    val cityName: MutableLiveData<String?> = MutableLiveData()

    val cityId: MutableLiveData<Int?> = MutableLiveData()

    val regions: MutableLiveData<List<RegionItem>> = MutableLiveData()

    val regionName: MutableLiveData<String?> = MutableLiveData("")

    val regionId: MutableLiveData<Int?> = MutableLiveData()

    /**
     * Cleared at the start of each update; updateBody stops after the region step if this holds an
     * error by then.
     */
    val errorState: MutableLiveData<ViewModelException?> = MutableLiveData()


    // True while data is loading
    val loading: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Filled only by updateOfflineCityName, separately from cityName.
     */
    val offlineCityName: MutableLiveData<String?> = MutableLiveData()

    // Markers of the current city, kept here so a recreated map screen can draw them again
    private var cityMarkers: List<MarkerEntity> = emptyList()

    fun getMarkers(): List<MarkerEntity> = cityMarkers

    fun setMarkers(markers: List<MarkerEntity>) {
        cityMarkers = markers
    }

    /**
     * Picks the map item whose id matches the stored "city" preference, else the first one. For
     * example, ids [3, 7] with a stored 7 give 7, and a stored 0 or 9 gives 3. An empty list
     * resets cityId to 0 and cityName to "".
     */
    private suspend fun fetchMaps() {
        Logging.log("MODE_SUPPORT", "UPDATE MAPS", false)

        val maps = cityExport.map.getMapListItems(SessionStore.region, AppHelpers.appLanguage())

        if(maps.isEmpty()){

            Logging.log("PROBLEM", "MAPS EMPTY", false)

            this.cityId.value= 0
            this.cityName.value= ""
            this.maps.value= maps

        }else {

            Logging.log("PROBLEM", "MAPS NOT EMPTY", false)

            var accCity = maps[0]
            val pref = App.prefs.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE)
            // доступные + актуальные
            val actualCities = maps ?: listOf()

            val selectedCity = pref.getInt("city", 0)

            // Every item is checked, so with duplicate ids the last match wins.
            actualCities.forEach { city ->
                if (city.id == selectedCity) {
                    accCity = city
                }
            }

            this.cityId.value = accCity.id
            this.cityName.value = accCity.name

            this.maps.value = maps

            // mapsAllowed is set only on this non-empty path; an empty list leaves the flag as it
            // was.
            FeatureFlags.mapsAllowed = cityExport.map.isMapDownloaded(SessionStore.region, AppHelpers.appLanguage())
        }
    }

    /**
     * regionId is the region matching SessionStore.region, else the first region. regionName is
     * then looked up by that id. An empty list makes both null.
     */
    suspend fun fetchRegions() {
        val regions_m = cityExport.map.getRegions(AppHelpers.appLanguage())

        this.regions.value = regions_m

        // текущий регион, иначе первый из списка
        this.regionId.value = (this.regions.value?.find { region ->
            region.id == SessionStore.region
        } ?: this.regions.value?.firstOrNull())?.id

        this.regionName.value = (this.regions.value?.find { region ->
            region.id == this.regionId.value
        } ?: this.regions.value?.firstOrNull())?.name
    }


    /** The regions the server offers, loaded (blocking) as FastPayActivityNewIntentHandler loads them. */
    fun getRegionsList(): List<RegionItem> {
        // The Ref starts as an empty list, so that is what is returned if the loader run inside
        // CoroutineUtils.runBlocking sets nothing.
        val regions = Ref.ObjectRef<List<RegionItem>>()
        regions.element = emptyList()
        CoroutineUtils.runBlocking { RegionsListLoader(regions, this@RegionMapViewModel).load() }
        return regions.element
    }

    fun selectCity(city_id: Int) {
        // Negative ids and the city already in SessionStore are ignored.
        if (city_id < 0 || city_id == SessionStore.city) return

        // ищем город по айди в списке из экрана выбора города
        val city = (this.maps.value ?: listOf()).find { city ->
            city.id == city_id
        } ?: return

        if (city.id == SessionStore.city) return

        // SessionStore is updated before the LiveData, so observers reacting to cityId already see
        // the new session city.
        SessionStore.setCity(city.id)
        this.cityId.value = city.id
        this.cityName.value = city.name
    }

    fun selectMap(location: Location) {
        // The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch { SelectMapCoroutine(this@RegionMapViewModel, location).invoke(this) }
    }

    fun selectRegion(region: RegionItem) {
        val region_id = region.id
        val region_group = region.group


        // The region group goes to the "settings" preferences under "region-group". The region id
        // is written to the same file with commit(), which writes synchronously before
        // SessionStore changes.
        Settings.SharedPrefs.putInt(region_group, "settings", "region-group")
        SessionStore.regionGroup = region_group

        val pref = App.prefs.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        pref.putInt("region", region_id)
        pref.commit()

        SessionStore.region = region_id
        Logging.log("PROBLEM","INIT MAPREGIOnVIEWMODEL",false)
        // The profile is reloaded only after SessionStore.region holds the new id.
        SessionStore.loadProfile()

        this.regionId.value = region.id
        this.regionName.value = region.name

        // Reloads regions and maps for the newly chosen region.
        update()
    }

    fun update() {

        viewModelScope.launch {
            this@RegionMapViewModel.errorState.value = null

            this@RegionMapViewModel.loading.value = true

           updateBody(this)

            this@RegionMapViewModel.errorState.value = null

            this@RegionMapViewModel.loading.value = false
        }
    }

    /**
     * The parameter shadows viewModelScope. Its isActive flag keeps errors from being posted after
     * the launching coroutine was cancelled.
     */
    private suspend fun updateBody(viewModelScope: CoroutineScope) {
    // для получения списка регионов

        try {
            if(App.isOnline) cityExport.map.clearMapData(AppHelpers.appLanguage())
            fetchRegions()
        }catch (e: Exception){
            if(viewModelScope.coroutineContext.isActive){
                ViewModelHelpers.postError(e, false, errorState)
            }
        }

        if (errorState.value != null) return


        // Without a user id, a successful session check switches on unregistered mode. An
        // APIException with statusCode 5 switches it off and clears maps, mapsAllowed and the city
        // instead of posting an error.
        if (!SessionStore.hasUserId()) {

            try {
                if(App.isOnline) {
                    val session = cityExport.cardWorker.checkSession()
                    SessionStore.unregisteredMode = true
                }
            }catch (e: Exception){
                if(e is APIException && e.statusCode == 5){

                    SessionStore.unregisteredMode = false
                    this.maps.value= listOf()
                    FeatureFlags.mapsAllowed = false
                    this.cityId.value= 0
                    this.cityName.value= ""
                }else ViewModelHelpers.postError(e, false, errorState)
            }
        }

        try {
            // Maps load only when the feature is enabled and either a user id exists, or the
            // session is unregistered and this is the first launch or there is no account. When
            // offline, saveMapItem is skipped and fetchMaps reads whatever cityExport.map returns.
            if(FeatureFlags.isMapsEnabled() && (SessionStore.hasUserId() || (SessionStore.isUnregistered(true) && (SessionStore.firstLaunch || !SessionStore.hasAnyAccount())))) {
                if(App.isOnline) {
                    Logging.log("PROBLEM","UPDATE MAPS   !!!!  ${FeatureFlags.isMapsEnabled()}|${SessionStore.hasUserId()}|${SessionStore.isUnregistered(true)}",false)
                    cityExport.map.saveMapItem(SessionStore.region, AppHelpers.appLanguage())
                }
                fetchMaps()
            }
            else{
                Logging.log("PROBLEM","UPDATE MAPS NOT   !!!!  ${FeatureFlags.isMapsEnabled()}|${SessionStore.hasUserId()}|${SessionStore.isUnregistered(true)}",false)
                // When the rules above fail, the maps list is emptied and mapsAllowed is turned
                // off, but cityId and cityName are kept.
                maps.value = listOf()
                FeatureFlags.mapsAllowed = false
                return
            }

        }catch (e: Exception){
            if(viewModelScope.coroutineContext.isActive){
                // statusCode 5 here resets maps and the city but leaves mapsAllowed as it was.
                if(e is APIException && e.statusCode == 5){

                    SessionStore.unregisteredMode = false
                    this.maps.value= listOf()
                    this.cityId.value= 0
                    this.cityName.value= ""
                }else ViewModelHelpers.postError(e, false, errorState)
            }

        }

    }

    /**
     * Uses the same city choice as fetchMaps but touches only offlineCityName, leaving cityId and
     * maps alone. An empty list gives "", and any exception leaves the previous value.
     */
    fun updateOfflineCityName(){
        viewModelScope.launch{
            try {
                val maps = cityExport.map.getMapListItems(SessionStore.region, AppHelpers.appLanguage())

                if (maps.isEmpty()) {
                    offlineCityName.value = ""
                        return@launch
                }

                var accCity = maps[0]
                val pref = App.prefs.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE)
                // доступные + актуальные
                val actualCities = maps
                val selectedCity = pref.getInt("city", 0)

                actualCities.forEach { city ->
                    if (city.id == selectedCity) {
                        accCity = city
                    }
                }

                offlineCityName.value = accCity.name

            }catch (e: Exception){
                // errors are ignored here
            }
        }
    }
}
