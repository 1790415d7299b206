/*
 * Publishes device locations from the fused location provider through the location live data.
 * startLocationUpdates builds the client, request and callback once. stopLocationUpdates
 * unregisters the callback and clears all three fields, so the next start builds them again. Any
 * exception during start leads to a stop.
 */
package ru.cyvezo.transport.activity

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.view.inputmethod.b_2
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App

class LocationViewModel : ViewModel() {

    /**
     * A non-null client means a start has already run; the start and stop methods both depend on
     * it.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null
    var locationCallback: LocationCallback? = null
    var locationRequest: LocationRequest? = null
    /**
     * Observers get each location posted by the callback and by the last-known-location listener.
     */
    val location: MutableLiveData<Location> = MutableLiveData()

    fun startLocationUpdates() {
        try {
            // The client stays set even when permission was missing. A start made after permission
            // is later granted therefore does nothing unless stop runs first.
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(App.state.context)

                locationRequest = LocationRequest.create()
                // Updates are requested every 10000 ms, are accepted as often as every 5000 ms,
                // and use balanced power accuracy.
                locationRequest?.setInterval(10000)
                locationRequest?.setFastestInterval(5000)
                locationRequest?.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        super.onLocationResult(locationResult)
                        try {
                            for (location in locationResult.locations) {
                                try {
                                    // setValue needs the main thread. That holds because updates
                                    // are delivered on the main looper passed below. Each location
                                    // in a batch is set in turn, so an observer may see only the
                                    // last one.
                                    this@LocationViewModel.location.setValue(location)
                                } catch (e: Exception) {
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                // Either fine or coarse permission must be granted. Otherwise the client and
                // callback are still created, but no updates are requested.
                if (ContextCompat.checkSelfPermission(App.state.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(App.state.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    fusedLocationClient!!.lastLocation.addOnSuccessListener(b_2(this, 7))

                    if (locationRequest != null) {
                        fusedLocationClient!!.requestLocationUpdates(locationRequest!!, locationCallback!!, Looper.getMainLooper())
                    }
                }
            }
        } catch (ignore: Exception) {
            // A failure part-way leaves the fields partly set. Stopping clears them so a later
            // start retries from scratch.
            stopLocationUpdates()
        }
    }

    fun stopLocationUpdates() {
        try {
            if (fusedLocationClient != null) {
                fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
            }

            // Cleared after removal so that startLocationUpdates sees a null client and registers
            // again.
            fusedLocationClient = null
            locationCallback = null
            locationRequest = null
        } catch (ignore: Exception) {
        }
    }


}
