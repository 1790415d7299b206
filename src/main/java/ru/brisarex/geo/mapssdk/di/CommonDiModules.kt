/*
 * Wires the maps SDK into a Koin dependency graph: mainModule binds the web view map, the event
 * buses, controllers, networking and JSON serialization, and compassModule binds the compass mode
 * states, handlers and selectors. A single definition yields one shared instance per Koin context,
 * while a factory builds a new one on each lookup, so shared state lives only in singles such as
 * the buses, the executor and the map view delegate. The three EventBus2 bindings are told apart
 * only by named qualifiers. CompassController resolves MapHandlerSelector and
 * SensorHandlerSelector, which only compassModule declares, so both modules must be loaded
 * together.
 */
package ru.brisarex.geo.mapssdk.di

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.NoContextProvidedException
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.async.AsyncExecutor
import ru.brisarex.geo.mapssdk.async.DefaultAsyncExecutor
import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.compass.CompassControllerImpl
import ru.brisarex.geo.mapssdk.compass.handlers.map.LiveArrowMapHandler
import ru.brisarex.geo.mapssdk.compass.handlers.map.LiveBackgroundMapHandler
import ru.brisarex.geo.mapssdk.compass.handlers.map.MapHandlerSelector
import ru.brisarex.geo.mapssdk.compass.handlers.map.PairedMapHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.LiveArrowSensorHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.LiveBackgroundSensorHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.PairedSensorHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.SensorHandlerSelector
import ru.brisarex.geo.mapssdk.compass.mode.CompassModeManager
import ru.brisarex.geo.mapssdk.compass.mode.state.BackgroundArrowState
import ru.brisarex.geo.mapssdk.compass.mode.state.BlackArrowState
import ru.brisarex.geo.mapssdk.compass.mode.state.BlueFollowState
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnControllerImpl
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEventBus
import ru.brisarex.geo.mapssdk.currentlocation.marker.LocationMarker
import ru.brisarex.geo.mapssdk.currentlocation.marker.MyLocationMarkerPresenter
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.error.HandlerMapErrorReporter
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus
import ru.brisarex.geo.mapssdk.eventbus.MagnetometerEventBus
import ru.brisarex.geo.mapssdk.logger.Logger2
import ru.brisarex.geo.mapssdk.logger.NoOpLogger
import ru.brisarex.geo.mapssdk.map.MapController
import ru.brisarex.geo.mapssdk.map.MapControllerImpl
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.EventConverter
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.webview.JsonCircleSourceAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonEvent
import ru.brisarex.geo.mapssdk.map.webview.JsEventType
import ru.brisarex.geo.mapssdk.map.webview.JsonEventMapper
import ru.brisarex.geo.mapssdk.map.webview.JsonFillLayerAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonGeojsonSourceAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonLineLayerAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonPolylineSourceAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonListSerializer
import ru.brisarex.geo.mapssdk.map.webview.MapJsonEncoder
import ru.brisarex.geo.mapssdk.map.webview.MapWebViewDelegate
import ru.brisarex.geo.mapssdk.map.webview.JsResultParser
import ru.brisarex.geo.mapssdk.map.webview.header.MapsHeaders
import ru.brisarex.geo.mapssdk.map.webview.js.JsEventBridge
import ru.brisarex.geo.mapssdk.map.webview.js.JsLogBridge
import ru.brisarex.geo.mapssdk.map.webview.merge.MapCommandsReducer
import ru.brisarex.geo.mapssdk.map.webview.request.RequestRunner
import ru.brisarex.geo.mapssdk.map.webview.utils.AssetReader
import ru.brisarex.geo.mapssdk.map.webview.utils.MarkerJsonConverter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.BytesBase64Encoder
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter
import ru.brisarex.geo.mapssdk.zoom.ZoomController
import ru.brisarex.geo.mapssdk.zoom.ZoomPresenter

class CommonDiModules {
    val mainModule: Module = module {
        factory { MapCommandsReducer() }
        // The web view event bus is served by the JS event bridge
        single<EventBus2<MapEvent>>(named(webViewEventBus)) { JsEventBridge(get(), get(), get()) }
        // Resolved once. If the WeakReference under "LocalContext" has already been cleared,
        // construction throws NoContextProvidedException. Every later lookup reuses the first
        // delegate, even after that context is gone.
        single<MapViewDelegate> {
            val context = get<WeakReference<Context>>(named("LocalContext")).get() ?: throw NoContextProvidedException()
            MapWebViewDelegate(
                context = context,
                attrs = get(),
                webViewEventBus = get(named(webViewEventBus)),
                asyncRunner = get(),
                imageConverter = get(),
                errorDispatcher = get(),
                propertiesMapAdapter = get(),
                sourcesAndLayersAdapter = get(),
                logger = get(),
            )
        }
        single<EventBus2<MapLocation>>(named(locationEventBus)) { LocationEventBus(get()) }
        single<EventBus2<Vector3>>(named(orientationEventBus)) { MagnetometerEventBus(get()) }
        // A single thread shared by every AsyncExecutor, so background tasks submitted from any
        // component run one after another in submission order.
        single<ExecutorService> { Executors.newSingleThreadExecutor() }
        single<ErrorDispatcher> { HandlerMapErrorReporter(get()) }
        // Built with the "GlobalContext" binding, not the weak local one, so the logger does not
        // depend on the local context still being alive.
        single<Logger2> { NoOpLogger(get(named("GlobalContext"))) }
        single<MyLocationBtnEventBus> { MyLocationBtnEventBus(get()) }
        // A new Handler on the main looper each time. Callbacks posted through it, such as
        // DefaultAsyncExecutor results, therefore run on the UI thread.
        factory<Handler> { Handler(Looper.getMainLooper()) }
        // Each MapController is new, but its mapView and buses are singles, so several controllers
        // drive the same delegate and share location and orientation streams.
        factory<MapController> {
            MapControllerImpl(
                mapView = get(),
                locationEventBus = get(named(locationEventBus)),
                orientationEventBus = get(named(orientationEventBus)),
                errorDispatcher = get(),
                myLocationMarker = get(),
            )
        }
        factory<AssetReader> {
            AssetReader(
                context = get(named("GlobalContext")),
                errorDispatcher = get(),
            )
        }
        // A factory wrapping single-scoped parts: every instance submits to the same executor
        // thread.
        factory<AsyncExecutor> {
            DefaultAsyncExecutor(executorService = get(), callbackHandler = get())
        }
        // A single, and MyLocationBtnEventBus is also a single, so this controller and each
        // LocationMarker publish to and observe one shared bus.
        single<MyLocationBtnController> {
            MyLocationBtnControllerImpl(
                locationBus = get(named(locationEventBus)),
                eventBus = get(),
            )
        }
        // A fresh presenter on every resolution, so each MapController gets its own marker
        // instance while the buses and delegate underneath stay shared.
        factory<LocationMarker> {
            MyLocationMarkerPresenter(
                myLocationBtnEventBus = get(),
                locationEventBus = get(named(locationEventBus)),
                mapViewDelegate = get(),
                orientationEventBus = get(named(orientationEventBus))
            )
        }
        factory<ZoomController> { ZoomPresenter() }
        // A single, so its selectors and mode manager, though declared as factories, are created
        // once at first lookup and then held for the life of the context.
        single<CompassController> {
            CompassControllerImpl(
                myLocationBtnEventBus = get(),
                modeSwitcher = get(),
                mapHandlerSelector = get(),
                magnetometerEventBus = get(named(orientationEventBus)),
                sensorHandlerSelector = get(),
            )
        }

        // A new Moshi on each lookup. Adapters added later through newBuilder() stay local to the
        // derived instance.
        factory { Moshi.Builder().build() }
        factory<EventConverter<JsonEvent>> { JsonEventMapper() }
        // Registered by concrete type without a qualifier, so Koin holds this instance apart from
        // the named EventBus2 binding above. Resolving JsEventBridge and resolving the web view
        // bus yield different objects.
        single { JsEventBridge(get(), get(), get()) }
        factory<JsLogBridge> { JsLogBridge(get()) }
        // Decodes JsonEvent with an enum adapter that falls back to JsEventType.None. An event
        // whose type string matches no constant decodes with type None instead of failing. The
        // fallback lives on a derived builder, so other adapters still reject unknown values.
        factory { get<Moshi>().newBuilder().add(JsEventType::class.java, EnumJsonAdapter.create(JsEventType::class.java).withUnknownFallback(JsEventType.None)).build().adapter(JsonEvent::class.java) }
        // Same weak-context rule as the delegate, but as a factory the check runs at every lookup.
        // Once the local context is collected, each new resolution throws.
        factory<MarkerImageConverter> {
            val context = get<WeakReference<Context>>(named("LocalContext")).get()
                ?: throw NoContextProvidedException()
            MarkerImageConverter(context)
        }
        factory<BytesBase64Encoder> { BytesBase64Encoder() }

        // A new client per lookup, so each RequestRunner gets its own OkHttp connection pool and
        // dispatcher rather than sharing one.
        factory {
            OkHttpClient.Builder()
                .build()
        }
        factory { RequestRunner(okhttpClient = get(), headersProvider = get(), errorDispatcher = get()) }
        factory<MapsHeaders> { MapsHeaders() }
        factory<MapJsonEncoder> { MapJsonEncoder(moshi = get()) }
        // Source and layer adapters are registered on a derived builder, so only JsonListSerializer
        // sees them.
        factory<JsonListSerializer> {
            JsonListSerializer(
                get<Moshi>().newBuilder()
                    .add(JsonPolylineSourceAdapter())
                    .add(JsonGeojsonSourceAdapter())
                    .add(JsonCircleSourceAdapter())
                    .add(JsonLineLayerAdapter())
                    .add(JsonFillLayerAdapter())
                    .build()
            )
        }
        factory<MarkerJsonConverter> { MarkerJsonConverter(get(), get()) }
        factory<JsResultParser> { JsResultParser(get()) }
    }

    /**
     * Resolved from mainModule's CompassController, so this module's definitions must be loaded in
     * the same Koin context.
     */
    val compassModule: Module = module {
        factory {
            CompassModeManager(
                liveArrowState = get(),
                liveBackgroundState = get(),
                pairedState = get()
            )
        }
        factory<MapHandlerSelector> {
            MapHandlerSelector(
                liveArrowMapHandler = get(),
                liveBackgroundMapHandler = get(),
                pairedMapHandler = get()
            )
        }
        // These bindings return Kotlin objects, so despite factory scope every lookup yields the
        // same instance.
        factory<LiveArrowMapHandler> { LiveArrowMapHandler }
        factory<LiveBackgroundMapHandler> { LiveBackgroundMapHandler }
        factory<PairedMapHandler> { PairedMapHandler }

        // State instances are new per lookup, so each CompassModeManager built here owns its own
        // set of states.
        factory<BlackArrowState> { BlackArrowState() }
        factory<BackgroundArrowState> { BackgroundArrowState() }
        factory<BlueFollowState> { BlueFollowState() }
        // Single and factory behave the same for an object binding; the one instance is returned
        // either way.
        single<LiveArrowSensorHandler> { LiveArrowSensorHandler }
        factory<LiveBackgroundSensorHandler> { LiveBackgroundSensorHandler }
        factory<PairedSensorHandler> { PairedSensorHandler }
        factory<SensorHandlerSelector> {
            SensorHandlerSelector(
                liveArrowHandler = get(),
                liveBackgroundHandler = get(),
                pairedHandler = get()
            )
        }
    }


    companion object {
        /**
         * Only this qualifier is visible outside the class, so external code can look up the web
         * view bus by name. The other two qualifiers can only be used from inside this class.
         */
        const val webViewEventBus = "WebViewEventBus"
        private const val locationEventBus = "LocationEventBus"
        private const val orientationEventBus = "OrientationEventBus"
    }
}
