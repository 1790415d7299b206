/*
 * Hosts a WebView that shows one service page, loaded by a coroutine started when the view is
 * created. Its WebViewClient hides the loader once loading completes, vets SSL errors on older
 * Android, and returns true for every link, so none loads inside the WebView: each goes to
 * DeeplinkRouter, to the main activity as a pending service, or out through a VIEW intent. Its
 * WebChromeClient parks geolocation and file-chooser callbacks in fields so they can be answered
 * after a permission request or picker finishes. Back navigation walks the WebView history and,
 * once it is empty, closes the service through the parent fragment.
 */
package app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.util.AppHelpers
import androidx.core.app.ActivityCompat
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import app.ui2.ClickDispatcher
import androidx.core.content.ContextCompat
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.utils.ManualTrustManagerFactory
import ru.ps55.omka.R
import okhttp3.internal.tls.OkHostnameVerifier

class WebServiceFragment(
    val serviceUrl: String,
    val services: List<ServiceItem>
) : HiltFragmentBaseD() {

    /**
     * Loader overlay, hidden in onPageFinished once progress reaches 100.
     */
    lateinit var progressView: View
    var initialized = true
    lateinit var webView: WebView
    /**
     * Callback from the latest onShowFileChooser, kept until answered; a newer chooser request
     * first answers the old one with null.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Origin and callback are stored only while the location permission is being requested, and
     * are cleared at each new prompt.
     */
    var geolocationOrigin: String? = null
    var geolocationCallback: GeolocationPermissions.Callback? = null
    /** Set while a page waits for the activity's file chooser, so the activity can ask for the camera first. */
    var isAwaitingFileChooser = false

    /**
     * Launches CloseWebServiceCoroutine in the parent fragment's scope; requireParentFragment and
     * the cast throw if there is no parent or it is not a BaseWebServiceParentFragment.
     */
    fun injectOnce() {
        val parent = requireParentFragment() as BaseWebServiceParentFragment
        CoroutineUtils.launch(AppHelpers.scope(parent)) { CloseWebServiceCoroutine(parent).run() }
    }

    /**
     * With history A then B, the first call returns to A and the second closes the service.
     */
    fun navigateBack() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            injectOnce()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clicks on the close item's action view go to a ClickDispatcher bound to this fragment;
        // if the item or its action view is absent, no listener is set.
        inflater.inflate(R.menu.webservice_menu, menu)
        (menu.findItem(R.id.closeIconMenu)
            ?.actionView)
            ?.setOnClickListener(
                ClickDispatcher(this, 21)
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_webservice, container, false)
        progressView = view.findViewById(R.id.loadView)
        webView = view.findViewById(R.id.webView)
        val settings = webView.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setCacheMode(2)
        settings.setAllowFileAccess(true)
        settings.setDomStorageEnabled(true)
        // The page may run scripts, open windows and use DOM storage, while an https page cannot
        // load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    // The progress check keeps the loader visible when a finish callback arrives
                    // before loading is complete; any exception here is swallowed.
                    if (webView.progress == 100 && progressView?.visibility != View.GONE) {
                        progressView?.visibility = View.GONE
                    }
                } catch (e: Exception) {
                }
                super.onPageFinished(view, url)
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // From API 24 the default handling applies, which cancels the load; on older
                // versions any error other than an untrusted certificate is cancelled.
                if (Build.VERSION.SDK_INT >= 24) {
                    super.onReceivedSslError(view, handler, error)
                } else if (error?.getPrimaryError() != SslError.SSL_UNTRUSTED) {
                    handler?.cancel()
                } else {
                    // Older WebViews: accept the certificate only if the bundled trust store trusts it and it
                    // names the page's host
                    val certificate = error!!.getCertificate()
                    val subjectDn = certificate.getIssuedTo().getDName()
                    var isSslValid = false
                    try {
                        // Reads the SslCertificate's private mX509Certificate field by reflection;
                        // if that fails, the outer catch leaves isSslValid false and the load is
                        // cancelled.
                        val field = certificate.javaClass.getDeclaredField("mX509Certificate")
                        field.setAccessible(true)
                        val chain = arrayOf(field.get(certificate) as X509Certificate)
                        val tmFact = ManualTrustManagerFactory.getTrustStore()
                        // The first X509TrustManager that accepts the one-element chain decides, and
                        // the certificate must also name the page's host; otherwise the load is
                        // cancelled.
                        for (tm in tmFact.getTrustManagers()) {
                            if (tm is X509TrustManager) {
                                try {
                                    val trustManager = tm as X509TrustManager
                                    // Throws when this manager rejects the chain, and the catch
                                    // moves the loop on to the next manager.
                                    trustManager.checkServerTrusted(chain, "generic")
                                    // A missing host yields false, as does a certificate that does
                                    // not match the host.
                                    isSslValid = Uri.parse(error.getUrl()).host?.let { OkHostnameVerifier.verify(it, chain[0]) } == true
                                    // The loop stops at the first manager that accepts the chain,
                                    // even when the hostname check has just failed.
                                    break
                                } catch (ce: Exception) {
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                    if (isSslValid) {
                        handler?.proceed()
                    } else {
                        handler?.cancel()
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Logging.log("URL", url.toString(), false)
                super.onPageStarted(view, url, favicon)
            }

            // Legacy overload: it routes only below API 24, yet always returns true, so the
            // WebView never loads the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                super.shouldOverrideUrlLoading(view, url)
                Logging.log("SERVICE_URL", "URL: $url", false)
                if (Build.VERSION.SDK_INT < 24) {
                    if (DeeplinkRouter.isInnerDeeplink(url)) {
                        // Inner deeplinks the router does not handle are opened externally; this
                        // branch then falls through to return true.
                        if (!DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)) {
                            val i = Intent("android.intent.action.VIEW", Uri.parse(url))
                            view.context?.startActivity(i)
                        }
                    }
                    else if (DeeplinkRouter.isServiceDeeplink(url)) {
                        // Matches on exact URL equality; when several services share a URL, the
                        // first in the list wins.
                        val service = services.firstOrNull { url == it.url }
                        if (service != null) {
                            (App.currentActivity as NewMainActivity).setPendingService(service)
                            return true
                        } else {
                            val i = Intent("android.intent.action.VIEW", Uri.parse(url))
                            view.context?.startActivity(i)
                            return true
                        }
                    } else {
                        val i = Intent("android.intent.action.VIEW", Uri.parse(url))
                        view.context?.startActivity(i)
                    }
                }
                return true
            }

            // Overload used from API 24; it repeats the legacy routing but guards the hand-off to
            // the activity.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                if (Build.VERSION.SDK_INT >= 24) {
                    // A null URL skips routing entirely, and the method still returns true.
                    val url = request.url?.toString()
                    Logging.log("SERVICE_URL", "URL: $url", false)
                    url?.also { str ->
                        if (DeeplinkRouter.isInnerDeeplink(str)) {
                            if (!DeeplinkRouter.process(str, App.currentActivity as NewMainActivity)) {
                                val i = Intent("android.intent.action.VIEW", Uri.parse(str))
                                view.context?.startActivity(i)
                            }
                        } else if (DeeplinkRouter.isServiceDeeplink(str)) {
                            val service = services.firstOrNull { str == it.url }
                            if (service != null) {
                                // If handing the service to the activity throws, the URL is opened
                                // externally instead; a failure there is swallowed too, and either
                                // way the result is true.
                                try {
                                    (App.currentActivity as NewMainActivity).setPendingService(service)
                                    return true
                                } catch (e: Exception) {
                                    try {
                                        val i = Intent("android.intent.action.VIEW", Uri.parse(str))
                                        view.context?.startActivity(i)
                                        return true
                                    } catch (e: Exception) {
                                        return true
                                    }
                                }
                            }
                            // A service deeplink with no matching service is opened externally.
                            val i = Intent("android.intent.action.VIEW", Uri.parse(str))
                            view.context?.startActivity(i)
                            return true
                        } else {
                            val i = Intent("android.intent.action.VIEW", Uri.parse(str))
                            view.context?.startActivity(i)
                        }
                    }
                }
                return true
            }
        })
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Drops any earlier pending prompt, so only the latest origin can be answered
                // later.
                geolocationOrigin = null
                geolocationCallback = null

                // Without the fine location permission, the origin and callback are kept for
                // whatever handles the result of a request made with the activity's
                // identityRequestCode.
                if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geolocationOrigin = origin
                    geolocationCallback = callback
                    ActivityCompat.requestPermissions(
                        App.currentActivity!!,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        (this@WebServiceFragment.activity as NewMainActivity).identityRequestCode
                    )
                } else {
                    // Permission already granted: geolocation is allowed for this origin, and the
                    // false argument means WebView does not remember the decision.
                    callback.invoke(origin, true, false)
                }

            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                webChromeClientParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // The super result is ignored; this method always claims the request.
                super.onShowFileChooser(webView, filePathCallback, webChromeClientParams)
                Logging.log("WEB_UPLOAD", "onShowFileChooser", false)

                // Release any callback still pending from a previous chooser
                try {
                    // WebView expects every chooser callback to be answered; passing null
                    // cancels the earlier request before this one replaces it.
                    this@WebServiceFragment.filePathCallback?.onReceiveValue(null)
                } catch (e: Exception) {
                }
                this@WebServiceFragment.filePathCallback = filePathCallback
                // Flag read by the activity before it shows the chooser.
                isAwaitingFileChooser = true

                // If the activity is not a NewMainActivity or cannot open the chooser, the error
                // is swallowed, and the callback and flag stay pending.
                try {
                    (requireActivity() as NewMainActivity).openImageChooser()
                } catch (e: Exception) {
                }

                // True means a result will come through the stored callback, so WebView shows no
                // chooser of its own.
                return true
            }
        })
        // Starts loading serviceUrl only after both clients are set, so the first page goes
        // through them.
        CoroutineUtils.launch(AppHelpers.scope(this)) { goToUrlCoroutine(serviceUrl, this@WebServiceFragment) }
        setHasOptionsMenu(true)
        return view
    }

    override fun onOptionsItemSelected(el: MenuItem): Boolean {
        // The super result is returned unchanged; the home item additionally hides the keyboard
        // and steps back.
        val result = super.onOptionsItemSelected(el)
        val itemId = el.itemId
        if (itemId == android.R.id.home) {
            try {
                // With no focused view, the !! throws, the catch skips hiding the keyboard, and
                // navigateBack still runs.
                val imm = requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    requireActivity().currentFocus!!.windowToken, 0
                )
            } catch (e: Exception) {
            }
            this.navigateBack()
        }
        return result
    }

}
