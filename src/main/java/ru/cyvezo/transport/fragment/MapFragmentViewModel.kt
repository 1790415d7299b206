/*
 * Runs a map screen's data. On construction it gets a fused location client and, if fine or coarse
 * permission is granted, posts the last known location and subscribes to updates on the main
 * looper. It then loads the city list for SessionStore.region. updateMaps chooses the saved city
 * or the first one, publishes the list and hands selectedCity to MapInfoCoroutine. Adding or
 * removing a feature does the same with the current city. selectCity stores the city in
 * SessionStore and reloads. onCleared unregisters the location callback set up in init.
 */
package ru.cyvezo.transport.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import app.util.AppHelpers
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import app.prefs.SessionStore
import app.ui.MapInfoCoroutine
import app.ui.MapState
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.utils.SettingsKeys

class MapFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val location = MutableLiveData<Location>()
    val features = MutableLiveData<List<MapFeature>>()
    val mapListItems = MutableLiveData<List<MapListItem>>()
    val selectedMapItem = MutableLiveData<MapItem>()
    val cityName = MutableLiveData<String>("")
    val selectedCityId = MutableLiveData<Int>()
    /**
     * A plain field, not LiveData. updateMaps sets it, and MapInfoCoroutine receives it. It stays
     * null before the first load and becomes null after an empty city list.
     */
    var selectedCity: MapListItem? = null
    val mapState = MutableLiveData<MapState>()
    val listState = MutableLiveData<MapState>()
    val fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned only when updates were actually requested, so without permission onCleared has
     * nothing to remove.
     */
    private var locationCallback: LocationCallback? = null

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(App.getContext())
        // Asks for a fix about every 10 s, accepts updates as often as every 5 s, and uses
        // balanced power accuracy.
        val locationRequest =
            LocationRequest.create().apply {
                val interval = 10_000L
                val fastestIntervalValue = 5_000L
                val priorityValue = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                setInterval(interval)
                setFastestInterval(fastestIntervalValue)
                setPriority(priorityValue)
            }

        val callback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                       super.onLocationResult(locationResult)
                        // Each location in a batch is set in turn, so the last one in the batch is
                        // what the LiveData holds afterwards.
                        for (loc in locationResult.locations) {
                            try {
                                location.value = loc
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
        // Fine or coarse permission is required. Without either, location stays unset and no
        // updates are requested.
        if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener { lastLocation ->
                // Got last known location. In some rare situations this can be null.
                location.value = lastLocation
            }

            // Callbacks run on the main looper, which is why the callback can assign
            // location.value directly rather than use postValue.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.getMainLooper()
            )
            locationCallback = callback
        }

        // Runs whether or not location permission was granted.
        updateMaps()
    }





    override fun onCleared() {
        // Unregisters the same callback object passed to requestLocationUpdates, so updates stop
        // once the view model is cleared.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        super.onCleared()
    }

    fun setMapState(state: MapState) {
        mapState.value = state
    }

    fun addFeature(feature: MapFeature) {
        // A copy is taken so the LiveData gets a new list instance. For example, [a] plus b posts
        // [a, b] while the old list stays [a].
        val curr = features.value?.toMutableList() ?: mutableListOf()
        curr.add(feature)
        features.value = curr
        viewModelScope.launch { MapInfoCoroutine(selectedCity, this@MapFragmentViewModel) }

    }

    fun removeFeature(feature: MapFeature) {
        // Removes every feature with a matching id, not just the same object. An absent id posts
        // an unchanged copy.
        features.value = (features.value?.toMutableList() ?: mutableListOf()).filterNot { it.id == feature.id }
        viewModelScope.launch { MapInfoCoroutine(selectedCity, this@MapFragmentViewModel) }
    }

    fun selectCity(city: MapListItem) {
        // Inside with, value means selectedCityId.value, so the let reads the id that was just set
        // before storing it and reloading.
        with(selectedCityId) {
            value = city.id
            cityName.value = city.name
            value?.let {
                SessionStore.SessionManager.setCity(it)
                updateMaps()
            }
        }
    }

    fun updateMaps() {
        viewModelScope.launch{
            // Clears features and sets both states to Loading before fetching. Only listState is
            // moved to Success here.
            features.value = listOf()
            mapState.value = MapState.Loading
            listState.value = MapState.Loading
            try {
                val curr = cityExport.map.getMapListItems(
                    SessionStore.region,
                    AppHelpers.appLanguage()
                )

                try {
                    // An empty result selects no city and shows an empty list.
                    selectedCity = curr.firstOrNull()

                    val sharedPrefs = App.getContext().getSharedPreferences(
                        SettingsKeys.getRegionalSettingsGroupName(
                            SessionStore.regionGroup
                        ), Context.MODE_PRIVATE
                    )

                    val value = sharedPrefs.getInt(
                        "city",
                        0
                    )

                    // The loop keeps the last item whose id matches the saved one, else the first
                    // item chosen above. For example, saved 15 in [12, 15] selects 15, while saved
                    // 0 keeps 12.
                    for (item in curr) if (item.id == value) selectedCity = item

                    mapListItems.value = curr
                    listState.value = MapState.Success
                    viewModelScope.launch { MapInfoCoroutine(selectedCity, this@MapFragmentViewModel) }
                } catch (_: Exception) {
                }
            } catch (_: Exception){}
        }
    }
}
