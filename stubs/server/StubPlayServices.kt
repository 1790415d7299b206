package stubs.server

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in: Google Play services on the device a test plays (there is none here). [install] puts the
 * package on the device; its maps renderer is `com.google.android.gms.maps.internal.CreatorImpl`
 * (StubGoogleMap.kt), which the maps library loads from that package. A test that installs it runs with
 * `@Config(shadows = [ShadowGooglePlayServicesUtilLight::class])`.
 */
object StubPlayServices {
    const val PACKAGE = "com.google.android.gms"
    const val VERSION = 240_000_000L

    fun install() {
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
