package stubs.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.common.internal.IGmsCallbacks
import com.google.android.gms.common.internal.IGmsServiceBroker
import com.google.android.gms.internal.location.zzo
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in: Google Play services on the device a test plays (there is none here). [install] puts the
 * package on the device; its maps renderer is `com.google.android.gms.maps.internal.CreatorImpl`
 * (StubGoogleMap.kt), which the maps library loads from that package; its fused location service
 * reports [location], the fix a run feeds, as the device's last location. A test that installs it runs
 * with `@Config(shadows = [ShadowGooglePlayServicesUtilLight::class])`.
 */
object StubPlayServices {
    const val PACKAGE = "com.google.android.gms"
    const val VERSION = 240_000_000L

    /** The device's last known location, as the fused location service reports it. */
    var location: Location? = null

    /**
     * The service a location client gets from the broker it binds to, called in the form a service
     * listing no newer features takes. Location updates are not kept: a request for them fails.
     */
    private val locationService = service<zzo>("com.google.android.gms.location.internal.IGoogleLocationManagerService") { name, _ ->
        if (name == "zzd") location else unsupported(name) // zzd: getLastLocation
    }

    private val locationBroker = service<IGmsServiceBroker>("com.google.android.gms.common.internal.IGmsServiceBroker") { name, a ->
        if (name == "getService") (a[0] as IGmsCallbacks).onPostInitComplete(ConnectionResult.SUCCESS, locationService, Bundle()) else unsupported(name)
    }

    fun install() {
        location = null
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.location.internal.GoogleLocationManagerService.START").setPackage(PACKAGE),
            ComponentName(PACKAGE, "com.google.android.location.internal.GoogleLocationManagerService"), locationBroker)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            longVersionCode = VERSION
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; enabled = true }
        })
    }
}

/**
 * The client library's availability check, answered from the device's package list as the library
 * does (missing, too old, disabled, else available), less the check of Google's signature on the
 * package, which nothing here carries.
 */
@Implements(value = GooglePlayServicesUtilLight::class, isInAndroidSdk = false)
class ShadowGooglePlayServicesUtilLight {
    companion object {
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int {
            val info = try {
                context.packageManager.getPackageInfo(StubPlayServices.PACKAGE, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                return ConnectionResult.SERVICE_MISSING
            }
            return when {
                info.longVersionCode < minApkVersion -> ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                info.applicationInfo?.enabled != true -> ConnectionResult.SERVICE_DISABLED
                else -> ConnectionResult.SUCCESS
            }
        }
    }
}

internal fun unsupported(name: String): Nothing = throw UnsupportedOperationException("stand-in: $name")

/** An object of the Play services interface [T] whose calls, by method name, go to [calls]. */
internal inline fun <reified T> stand(crossinline calls: (String, Array<out Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> T::class.java.simpleName
            else -> calls(method.name, args ?: emptyArray())
        }
    } as T

/** A binder in this process that hands out [T] (found by [descriptor], as a client looks for it). */
internal inline fun <reified T : IInterface> service(descriptor: String, crossinline calls: (String, Array<out Any?>) -> Any?): IBinder {
    val binder = Binder()
    binder.attachInterface(stand<T> { name, a -> if (name == "asBinder") binder else calls(name, a) }, descriptor)
    return binder
}
