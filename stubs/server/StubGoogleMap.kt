package com.google.android.gms.maps.internal

import android.content.Context
import android.graphics.Bitmap
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.StreetViewPanoramaOptions
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import stubs.server.stand
import stubs.server.unsupported

/*
 * Stand-in for the Google Maps renderer that Google Play services carries (see stubs/server/StubPlayServices.kt).
 * play-services-maps loads `CreatorImpl` from the Play services package and drives a map through its
 * delegate interfaces; here they are answered in this process, with no drawing: a map keeps its camera,
 * markers and the listeners the app registers, moves the camera when asked and calls back as the renderer
 * does. [StubGoogleMap.tap] is a user's tap on a marker. Only the delegate members the app and
 * android-maps-utils call are answered; the library's obfuscated names are glossed where used.
 */

/** The renderer's entry point (`ICreator`), found by class name in the Play services package. */
class CreatorImpl : Binder(), zzf {
    init { attachInterface(this, "com.google.android.gms.maps.internal.ICreator") }
    override fun asBinder(): IBinder = this
    override fun zzd() = 1 // renderer type: the legacy one
    override fun zze(): ICameraUpdateFactoryDelegate = StubGoogleMap.cameraUpdates
    override fun zzf(activity: IObjectWrapper): IMapFragmentDelegate = StubGoogleMap(ObjectWrapper.unwrap(activity)).fragment
    override fun zzg(context: IObjectWrapper, options: GoogleMapOptions?): IMapViewDelegate = unsupported("MapView")
    override fun zzh(activity: IObjectWrapper): IStreetViewPanoramaFragmentDelegate = unsupported("street view")
    override fun zzi(context: IObjectWrapper, options: StreetViewPanoramaOptions?): IStreetViewPanoramaViewDelegate = unsupported("street view")
    override fun zzj(): zzi = StubGoogleMap.icons
    override fun zzk(resources: IObjectWrapper, version: Int) {} // init
    override fun zzl(context: IObjectWrapper, renderer: Int) {} // logs the renderer in use
}

/** A marker's default icon in the given hue (BitmapDescriptorFactory.defaultMarker). */
data class Hue(val degrees: Float)

class StubGoogleMap(context: Context) {
    /** The map's view: nothing is drawn on it. */
    val surface = FrameLayout(context)
    var camera = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
    val markers = mutableListOf<Marker>()
    var myLocationEnabled = false
    val uiSettings = HashMap<String, Boolean>()
    private val listeners = HashMap<String, Any?>()
    private val main = Handler(Looper.getMainLooper())
    private var moving: Pair<Runnable, zzd?>? = null

    init { last = this }

    val delegate: IGoogleMapDelegate = stand { name, a ->
        when (name) {
            "getCameraPosition" -> camera
            "moveCamera" -> move(update(a[0]), 0, null)
            "animateCameraWithCallback" -> move(update(a[0]), ANIMATION_MS, a[1] as zzd?)
            "animateCameraWithDurationAndCallback" -> move(update(a[0]), a[1] as Int, a[2] as zzd?)
            "addMarker" -> Marker(a[0] as MarkerOptions).also { markers += it }.delegate
            "clear" -> markers.clear()
            "getProjection" -> projection
            "getUiSettings" -> settings
            "setMyLocationEnabled" -> { myLocationEnabled = a[0] as Boolean }
            else -> if (name.startsWith("setOn") || name == "setInfoWindowAdapter") { listeners[name] = a[0] } else unsupported(name)
        }
    }

    val fragment: IMapFragmentDelegate = stand { name, a ->
        when (name) {
            "onCreateView" -> ObjectWrapper.wrap(surface.apply { (parent as ViewGroup?)?.removeView(this) })
            "getMapAsync" -> main.post { (a[0] as zzar).zzb(delegate) }
            else -> if (name.startsWith("on")) Unit else unsupported(name)
        }
    }

    private val settings: IUiSettingsDelegate = stand { name, a ->
        if (name.startsWith("set")) { uiSettings[name.removePrefix("set")] = a[0] as Boolean } else unsupported(name)
    }

    private val projection: IProjectionDelegate = stand { name, _ ->
        if (name == "getVisibleRegion") visibleRegion() else unsupported(name)
    }

    /** A user's tap on [marker]: the app's marker listener, else the renderer's own answer (info window, camera to it). */
    fun tap(marker: Marker) {
        if ((listeners["setOnMarkerClickListener"] as zzat?)?.zzb(marker.delegate) == true) return
        marker.infoWindowShown = true
        move(CameraPosition(marker.position, camera.zoom, 0f, 0f), ANIMATION_MS, null)
    }

    private fun update(wrapped: Any?) = ObjectWrapper.unwrap<(StubGoogleMap) -> CameraPosition>(wrapped as IObjectWrapper)(this)

    /** Camera to [to]; listeners and [callback] after [ms], as an animation ends. A move cut short is cancelled. */
    private fun move(to: CameraPosition, ms: Int, callback: zzd?) {
        moving?.let { (run, cb) -> main.removeCallbacks(run); cb?.zzb() } // onCancel
        camera = to
        val done = Runnable {
            moving = null
            (listeners["setOnCameraChangeListener"] as zzn?)?.zzb(camera)
            (listeners["setOnCameraIdleListener"] as zzp?)?.zzb()
            callback?.zzc() // onFinish
        }
        moving = done to callback
        main.postDelayed(done, ms.toLong())
    }

    private val worldPx get() = 256 * surface.resources.displayMetrics.density.toDouble() // world width at zoom 0

    /** The camera that shows [bounds] in a [width] x [height] view less [padding] on each side. */
    fun fit(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraPosition {
        val dx = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360 / 360
        val dy = y(bounds.southwest.latitude) - y(bounds.northeast.latitude)
        val zoom = log2(min((width - 2 * padding) / (dx * worldPx), (height - 2 * padding) / (dy * worldPx)))
        return CameraPosition(bounds.center, zoom.coerceIn(2.0, 21.0).toFloat(), 0f, 0f)
    }

    private fun visibleRegion(): VisibleRegion {
        val scale = worldPx * 2.0.pow(camera.zoom.toDouble())
        val cx = (camera.target.longitude + 180) / 360
        val cy = y(camera.target.latitude)
        fun at(px: Int, py: Int) = LatLng(latitude(cy + py / scale), (cx + px / scale) * 360 - 180)
        val w = surface.width / 2
        val h = surface.height / 2
        val nearLeft = at(-w, h)
        val farRight = at(w, -h)
        return VisibleRegion(nearLeft, at(w, h), at(-w, -h), farRight, LatLngBounds(nearLeft, farRight))
    }

    inner class Marker(options: MarkerOptions) {
        var position: LatLng = options.position
        var title: String? = options.title
        var snippet: String? = options.snippet
        var icon: Any? = options.icon?.let { ObjectWrapper.unwrap(it.zza()) }
        var visible = options.isVisible
        var zIndex = options.zIndex
        var infoWindowShown = false
        private val id = ++count

        val delegate: zzx = stand { name, a ->
            when (name) { // IMarkerDelegate, obfuscated
                "zzi" -> position // getPosition
                "zzu" -> { position = a[0] as LatLng } // setPosition
                "zzl" -> title // getTitle
                "zzy" -> { title = a[0] as String? } // setTitle
                "zzk" -> snippet // getSnippet
                "zzw" -> { snippet = a[0] as String? } // setSnippet
                "zzs" -> { icon = ObjectWrapper.unwrap(a[0] as IObjectWrapper) } // setIcon
                "zzz" -> { visible = a[0] as Boolean } // setVisible
                "zzA" -> { zIndex = a[0] as Float } // setZIndex
                "zzB" -> { infoWindowShown = true } // showInfoWindow
                "zzF" -> infoWindowShown // isInfoWindowShown
                "zzn" -> markers.remove(this) // remove
                "zzg" -> id // hashCode
                "zzC" -> (a[0] as zzx).zzg() == id // equals
                else -> unsupported(name)
            }
        }
    }

    companion object {
        const val ANIMATION_MS = 300
        private var count = 0
        /** The map made last (one per map screen). */
        var last: StubGoogleMap? = null

        /** World y (0 top, 1 bottom) of a latitude, Web Mercator, and back. */
        fun y(latitude: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)
        fun latitude(y: Double) = Math.toDegrees(atan(sinh((0.5 - y) * 2 * PI)))

        val cameraUpdates: ICameraUpdateFactoryDelegate = stand { name, a ->
            ObjectWrapper.wrap(when (name) {
                "newCameraPosition" -> { _: StubGoogleMap -> a[0] as CameraPosition }
                "zoomTo" -> { map: StubGoogleMap -> CameraPosition(map.camera.target, a[0] as Float, 0f, 0f) }
                "newLatLngBoundsWithSize" -> { map: StubGoogleMap -> map.fit(a[0] as LatLngBounds, a[1] as Int, a[2] as Int, a[3] as Int) }
                else -> unsupported(name)
            })
        }

        val icons: zzi = stand { name, a ->
            ObjectWrapper.wrap(when (name) { // IBitmapDescriptorFactoryDelegate, obfuscated
                "zzd" -> Hue(0f) // defaultMarker()
                "zze" -> Hue(a[0] as Float) // defaultMarker(hue)
                "zzg" -> a[0] as Bitmap // fromBitmap
                else -> unsupported(name)
            })
        }
    }
}
