/*
 * Hosts the map page in a WebView and drives its startup, then runs script commands against it.
 * The tiles page is loaded with headers, and its events come back through the event bus to
 * onMapEvent. A CameraIdleEvent before load sends CreateMapCommand, after which the
 * MapController.js text read in the background is sent. A MapStartEvent marks the map loaded,
 * fires the ready callback once and starts the command queue. Main load failures also mark it
 * loaded, so the callback fires and queued commands still run. After onDestroy, most callbacks
 * return early.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.util.Base64
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.util.LinkedList
import java.util.Queue

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

import ru.brisarex.geo.data.WebError
import ru.brisarex.geo.mapssdk.IMapView
import ru.brisarex.geo.mapssdk.IUrlResolver
import ru.brisarex.geo.mapssdk.MapConfigDefaults
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.async.AsyncExecutor
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.logger.Logger2
import ru.brisarex.geo.mapssdk.map.event.CameraIdleEvent
import ru.brisarex.geo.mapssdk.map.event.MapStartEvent
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.webview.header.MapsHeaders
import ru.brisarex.geo.mapssdk.map.webview.js.CreateMapCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ExecuteScriptCommand
import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand
import ru.brisarex.geo.mapssdk.map.webview.js.JsLogBridge
import ru.brisarex.geo.mapssdk.map.webview.js.JsEventBridge
import ru.brisarex.geo.mapssdk.map.webview.merge.MapCommandsReducer
import ru.brisarex.geo.mapssdk.map.webview.request.RequestRunner
import ru.brisarex.geo.mapssdk.map.webview.utils.AssetReader

/**
 * WebView for map drawing
 */
open class MapWebView(context: Context, attrs: AttributeSet) : MapWebViewBase(context, attrs), KoinComponent {

    /**
     * Serves requests whose url starts with mapssdk
     */
    val schemeHandler = SchemeHandler()

    /**
     * Turns main load failures into a "ready with error" state and routes resource loading:
     * mapssdk URLs go to schemeHandler, everything else goes to requestRunner.
     */
    inner class MapWebViewClient : WebViewClient() {

        private fun loadBlankPage(wv: WebView) {
            val html = "<html><body><div style=\"display: table; width: 100%; height: 100%\"><div style=\"display: table-cell; vertical-align: middle; height: 100px; border: 1px solid white\"></div></div></body></html>"
            // The markup is base64-encoded because loadData is told the data is base64. The data:
            // URL it produces is what shouldInterceptRequest lets through untouched.
            val data = Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING)
            wv.loadData(data, "text/html", "base64")
        }

        // Shows the blank page in place of the failed one, then treats the map as loaded so the
        // ready callback and the queue are not left waiting.
        override fun onReceivedError(wv: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if (isDestroyed) return
            if (wv != null) loadBlankPage(wv)
            mapReadyWithError()
            errorDispatcher.reportError(WebError.WebResourceLoadingError(errorCode, description, failingUrl))
        }

        override fun onReceivedHttpError(wv: WebView?, request: WebResourceRequest?, httpError: WebResourceResponse?) {
            if (isDestroyed) return
            // Only a main-frame HTTP error ends loading. Failures of subresources such as tiles
            // are only reported.
            if (request?.isForMainFrame == true) mapReadyWithError()
            errorDispatcher.reportError(WebError.HttpError(request, httpError))
        }

        override fun onReceivedSslError(wv: WebView?, handler: SslErrorHandler?, error: SslError?) {
            if (isDestroyed) return
            mapReadyWithError()
            // The handler travels inside the reported error; this method neither proceeds nor
            // cancels it.
            errorDispatcher.reportError(WebError.SslError(handler, error))
        }

        override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
            if (isDestroyed) return
            mapReadyWithError()
            errorDispatcher.reportError(WebError.TooManyRedirects(cancelMsg, continueMsg))
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            if (isDestroyed) return null

            // A missing request or URL returns null, so the WebView loads the resource itself.
            val url = request?.url?.toString() ?: return null

            // The blank error page is loaded as base64 data and needs no interception
            if (url.contains("data:text/html;base64")) {
                return null
            }

            // Whatever the handler or runner returns, including null, is the response the WebView
            // uses.
            return if (url.startsWith("mapssdk")) {
                schemeHandler.loadImage(request.url)
            } else {
                requestRunner.handleRequest(request)
            }
        }
    }

    /**
     * The injected fields below are lazy, so each one resolves on first use through this Koin
     * instance. By then the parent must be an IMapView with a started Koin, or this throws.
     */
    override fun getKoin(): Koin = (parent as? IMapView)?.koinHolder?.getKoin()
        ?: error("KoinApplication has not been started")

    private val asyncRunner: AsyncExecutor by inject()
    private val assetReader: AssetReader by inject()
    private val errorDispatcher: ErrorDispatcher by inject()

    /**
     * Holds the controller script from the time the asset read succeeds until it has run. It is
     * emptied afterwards so initializeController cannot send it twice.
     */
    private var controller: String = ""
    private var isMapCreated = false

    private val webViewEventBus: EventBus2<MapEvent> by inject(named("WebViewEventBus"))

    private val jsLogger: JsLogBridge by inject()
    private val logger: Logger2 by inject()

    private val requestRunner: RequestRunner by inject()
    private val headersProvider: MapsHeaders by inject()
    private val urlResolver: IUrlResolver by inject()
    private val mapCommandsReducer: MapCommandsReducer by inject()

    private var isLoaded = false
    private var isDestroyed = false

    private var onMapReady: (() -> Unit)? = null
    /**
     * This is a var because the reducer returns the queue to keep after each merge.
     */
    private var queue: Queue<JsCommand> = LinkedList()
    private var queueRunning = false

    private fun mapReadyWithError() {
        // The guard makes only the first error or start act. onMapReady is nulled after it runs,
        // so the callback fires at most once.
        if (!isLoaded) {
            isLoaded = true
            onMapReady?.invoke()
            onMapReady = null
            runQueue()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    fun initialize(onMapReady: () -> Unit) {
        // Remote WebView debugging is turned on only for debuggable app builds.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            setWebContentsDebuggingEnabled(true)
        }

        // Subscribes before the page is loaded, so its first events reach onMapEvent.
        webViewEventBus.subscribe(::onMapEvent)

        settings.javaScriptEnabled = true

        prepareDarkModeSettings()

        addJavascriptInterface(webViewEventBus as JsEventBridge, "MapsMessageHandler")
        loadUrl(urlResolver.tilesBaseUrl, headersProvider.getHeaders())
        webViewClient = MapWebViewClient()

        addJavascriptInterface(jsLogger, "LoggerHandler")

        this@MapWebView.onMapReady = onMapReady

        // Reads the controller on the background executor. On success it is sent right away if the
        // map already exists; otherwise the CreateMapCommand callback sends it. Read failures are
        // reported and logged.
        asyncRunner.execute(
            {
                assetReader.readAsset("MapController.js")
            },
            {
                if (isDestroyed) return@execute
                controller = it
                if (isMapCreated) {
                    initializeController()
                }
            },
            {
                errorDispatcher.reportError(WebError.CommonWebError(it))
                logger.error("MapWebView: $it")
            },
        )
    }

    /**
     * Called from both the asset-read path and the map-creation path, and whichever finishes last
     * actually sends the script. The empty check skips the call when the text is not read yet or
     * was already sent.
     */
    private fun initializeController() {
        if (controller.isNotEmpty()) {
            runJsSingleCommand(ExecuteScriptCommand(controller)) {
                if (isDestroyed) return@runJsSingleCommand

                logger.debug("InitializeController: $controller")
                controller = ""
            }
        }
    }

    /**
     * Marks the view destroyed so pending script and asset callbacks do nothing. It also drops the
     * event bridge and subscription and cancels background work.
     */
    open fun onDestroy() {
        isDestroyed = true
        removeJavascriptInterface("MapsMessageHandler")
        webViewEventBus.unsubscribe(::onMapEvent)
        asyncRunner.cancelAll()
    }

    /**
     * Each command is merged into the queue by the reducer. A run starts only when none is in
     * progress, and before load runQueue returns at once, so the commands wait.
     */
    fun runJsCommand(vararg command: JsCommand) {
        command.forEach {
            queue = mapCommandsReducer.mergeIntoQueue(queue, it)
        }

        if (!queueRunning) {
            runQueue()
        }
    }

    /**
     * Bypasses the queue, which stays blocked until the map is loaded. Creation and the controller
     * script have to run before that point.
     */
    private fun runJsSingleCommand(command: JsCommand, callback: () -> Unit) {
        evaluateJavascript(command.script) {
            if (isDestroyed) return@evaluateJavascript

            callback()
        }
    }

    /**
     * Keeps one script in flight. The next command is polled only from the previous one's result
     * callback, so commands run in queue order. For example, with a and b queued before load: at
     * MapStartEvent a runs, b runs from a's callback, and then queueRunning goes back to false.
     */
    private fun runQueue() {
        if (!isLoaded) return

        val task = queue.poll() ?: return

        queueRunning = true
        logger.debug("runQueue, command: ${task::class.java.name}")

        evaluateJavascript(task.script) {
            if (isDestroyed) return@evaluateJavascript

            // The callback receives the script's result string from evaluateJavascript.
            task.callback?.invoke(it)
            if (queue.isNotEmpty()) {
                runQueue()
            } else {
                queueRunning = false
            }
        }
    }

    private fun onMapEvent(mapEvent: MapEvent) {
        when {
            // An idle camera before the map is loaded is the signal to create the map with the
            // global config and API URL.
            mapEvent is CameraIdleEvent && !isLoaded -> {
                val commandCreateMap = CreateMapCommand(
                    config = mapGlobalConfig,
                    baseApiUrl = urlResolver.apiBaseUrl,
                )

                runJsSingleCommand(
                    command = commandCreateMap,
                    callback = {
                        if (isDestroyed) return@runJsSingleCommand

                        isMapCreated = true
                        initializeController()
                    },
                )
                // If the controller script has already been read it is sent once the create
                // command has completed; otherwise the asset-read success path sends it since
                // isMapCreated is then set.
            }

            mapEvent is MapStartEvent -> {
                onMapReady?.invoke()
                onMapReady = null
                // After start, this view stops handling events, so later camera-idle events never
                // re-create the map.
                webViewEventBus.unsubscribe(::onMapEvent)
                isLoaded = true
                runQueue()
                logger.debug("onMapReady")
            }
        }
    }

    /**
     * Enables WebView dark mode when the system night theme is active
     */
    private fun prepareDarkModeSettings() {
        // Keeps only the night bits of uiMode and compares them with "night yes".
        val isDarkTheme = resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        if (isDarkTheme) {
            // Algorithmic darkening and force-dark are each applied only where the installed
            // WebView supports that feature.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                    // Darkening is limited to the page's own dark theme instead of recolouring it.
                    WebSettingsCompat.setForceDarkStrategy(
                        settings,
                        WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY,
                    )
                }
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON)
                // Makes the view behind the page black.
                setBackgroundColor(Color.BLACK)
            }
        }
    }
}
