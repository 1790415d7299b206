/*
 * Hosts a map and a logo watermark in one frame and owns the Koin scope both come from.
 * Construction loads a context module and two shared modules into its own KoinHolder, resolves the
 * map delegate, controller and watermark, and adds them with logo placement taken from the global
 * configuration. Attaching creates the Map once and forwards resume; detaching pauses and destroys
 * the controller and unloads the same modules.
 */
package ru.rustore.geo.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import org.koin.core.component.get
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import ru.brisarex.geo.data.NoContextProvidedException
import ru.brisarex.geo.mapssdk.IMapView
import ru.brisarex.geo.mapssdk.IUrlResolver
import ru.brisarex.geo.mapssdk.KoinHolder
import ru.brisarex.geo.mapssdk.LogoConfig
import ru.brisarex.geo.mapssdk.R
import ru.brisarex.geo.mapssdk.map.MapController
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.rustore.geo.Map
import ru.rustore.geo.internal.RustoreUrlResolver
import java.lang.ref.WeakReference

/**
 * Кастомный [FrameLayout], на который добавлены логотип и карта в виде дочерней view
 */
class MapView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), IMapView {

    /**
     * Watermark placement in the frame; the defaults are the bottom-end corner with no margins,
     * but getWatermarkParams sets every field.
     */
    data class WatermarkParams(
        val gravity: Int = Gravity.BOTTOM or Gravity.END,
        val marginLeft: Int = 0,
        val marginTop: Int = 0,
        val marginRight: Int = 0,
        val marginBottom: Int = 0,
    )

    private val arr: Array<Module>
    private val delegate: MapViewDelegate
    private val mapController: MapController
    private val watermarkView: WatermarkView
    private var map: Map? = null
    /**
     * Only one pending callback is held, so a second getMapAsync call before the map exists
     * replaces the first.
     */
    private var onMapReady: ((Map) -> Unit)? = null

    internal val koinHolder = KoinHolder()
    /**
     * LocalContext is a factory, so each lookup wraps the context in a new WeakReference; the
     * WatermarkView single dereferences it and throws NoContextProvidedException if the context is
     * gone.
     */
    private val contextModule = module {
        single(named("GlobalContext")) {
            context.applicationContext
        }
        factory(named("LocalContext")) {
            WeakReference(context)
        }
        single { attrs }
        single {
            WatermarkView(
                get<WeakReference<Context>>(named("LocalContext")).get() ?: throw NoContextProvidedException(),
                get<AttributeSet>()
            )
        }
        single<IUrlResolver> { RustoreUrlResolver(context.applicationContext) }
    }

    init {
        arr = arrayOf(
            contextModule,
            koinHolder.commonDiModules.mainModule,
            koinHolder.commonDiModules.compassModule
        )
        // The modules must be loaded before the get calls below, which resolve from them.
        koinHolder.koinApp.modules(*arr)
        delegate = koinHolder.get()
        mapController = koinHolder.get()
        watermarkView = koinHolder.get()
        // The delegate is added first so it is child 0, which MyLocationButton reads with
        // getChildAt(0); the watermark added afterwards is drawn above the map.
        addView(delegate as View)
        val watermarkParams = getWatermarkParams()
        val params = LayoutParams(
            resources.getDimension(R.dimen.watermark_width).toInt(),
            resources.getDimension(R.dimen.watermark_height).toInt(),
            watermarkParams.gravity
        ).apply {
            setMargins(
                watermarkParams.marginLeft,
                watermarkParams.marginTop,
                watermarkParams.marginRight,
                watermarkParams.marginBottom
            )
        }
        addView(watermarkView, params)
    }

    override fun getKoinHolder(): KoinHolder = koinHolder

    /**
     * Maps the logo alignment to a Gravity and adds the extra padding, converted from dp, to
     * view_margin on both opposite sides: with view_margin 16 px, horizontalDp 4 and density 2.0,
     * left and right margins are 16 + 8 = 24 px.
     */
    private fun getWatermarkParams(): WatermarkParams {
        val logoPlacement = mapGlobalConfig.startOptions.logoConfig

        val gravity = when (logoPlacement.logoAlignment) {
            LogoConfig.Alignment.TopLeft -> Gravity.TOP or Gravity.START
            LogoConfig.Alignment.TopRight -> Gravity.TOP or Gravity.END
            LogoConfig.Alignment.BottomLeft -> Gravity.BOTTOM or Gravity.START
            LogoConfig.Alignment.BottomRight -> Gravity.BOTTOM or Gravity.END
        }

        val viewMargin = resources.getDimension(R.dimen.view_margin).toInt()
        return WatermarkParams(
            gravity = gravity,
            marginLeft = viewMargin + logoPlacement.logoAdditionalPaddings.horizontalDp.dpToPx(),
            marginTop = viewMargin + logoPlacement.logoAdditionalPaddings.verticalDp.dpToPx(),
            marginRight = viewMargin + logoPlacement.logoAdditionalPaddings.horizontalDp.dpToPx(),
            marginBottom = viewMargin + logoPlacement.logoAdditionalPaddings.verticalDp.dpToPx(),
        )
    }

    /**
     * Uses the system display density and truncates: 1.5 dp at density 1.5 gives 2.25, stored as 2
     * px.
     */
    private fun Float.dpToPx(): Int {
        return (this * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun getMapAsync(callback: (Map) -> Unit) {
        // An existing map is passed to the callback immediately; otherwise the callback is stored
        // for the creation block in onAttachedToWindow.
        map?.let { callback(it) } ?: let {
            onMapReady = callback
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (map == null) {
            mapController.onCreate {
                val map = Map(
                    mapController,
                    koinHolder.get(),
                    koinHolder.get(),
                )
                // The pending callback receives the map before it is stored in the field.
                onMapReady?.invoke(map)
                this.map = map
            }
        }
        mapController.onResume()
    }

    override fun onDetachedFromWindow() {
        mapController.onPause()
        mapController.onDestroy()
        // Unloads exactly the modules loaded in init.
        koinHolder.koinApp.koin.unloadModules(arr.toList())
        super.onDetachedFromWindow()
    }
}
