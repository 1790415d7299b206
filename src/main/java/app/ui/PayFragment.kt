/*
 * Hosts a payment page in a WebView and turns its navigation into app actions. onCreateView
 * configures the WebView with a custom client, ends the host's loading state and loads the URL of
 * the view model's created operation. The client watches each navigation: reaching the finish page
 * on the payment host starts onPaymentFinished, and app-scheme and intent: links go to
 * launchDeepLink or launchIntentUrl. Each host callback goes to FastPayActivity or to the parent
 * TransportCardFragment, chosen by App.isFastPayActive at call time. sbpLaunched links an external
 * launch to onResume, which resumes the completion flow when the user returns.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.deeplink.LaunchArguments
import app.prefs.Logging
import app.ui2.goToPayWaitingFragment
import app.ui2.payCoroutine
import app.ui2.PayCompleteContinuation
import app.ui2.TransportCardFragment
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.launch
import okhttp3.internal.tls.OkHostnameVerifier
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.utils.ManualTrustManagerFactory
import ru.ps55.omka.R
import text.StringUtils

class PayFragment : HiltFragmentTen() {
    /**
     * Assigned in onCreateView; goToUrl uses a safe call, so a load requested before assignment is
     * dropped.
     */
    var webView: WebView? = null
    /**
     * Scoped to the activity, so the card and operation data is the same instance other screens of
     * that activity see.
     */
    private val viewModelLazy = activityViewModels<SharedCardInfoViewModel>()
    /**
     * Last path segment that marks the end of the payment flow, checked together with the host in
     * parts[2].
     */
    private val finishPage = "finish.html"
    /**
     * Set only after launchIntentUrl starts an external activity; onResume uses it to run the
     * completion flow when the user comes back.
     */
    var sbpLaunched = false

    val viewModel: SharedCardInfoViewModel
        get() = viewModelLazy.value

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_pay, container, false)

        // A failure while configuring the WebView is reported to the current host's handleError,
        // and the method still ends the loading state and tries to load the payment page.
        try {
            webView = view.findViewById(R.id.webView)
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
            // LOAD_NO_CACHE makes each load fetch from the network instead of reusing cached
            // responses.
            webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // A finished page triggers navigation only while the fragment is hidden. In
                    // fast-pay mode the activity runs payCoroutine in its own lifecycle scope;
                    // otherwise the parent TransportCardFragment switches to its pay screen. A
                    // visible fragment just shows the page.
                    if (isHidden) {
                        if (App.isFastPayActive) {
                            val activity = activity as FastPayActivity
                            Logging.log("TransportCard", "GoToPay", false)
                            activity.lifecycleScope.launch { activity.payCoroutine() }
                        } else {
                            (requireParentFragment() as TransportCardFragment).goToPayFragment()
                        }
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Computed first so each path that does not claim the URL returns the default
                    // decision. WebViewClient's default for this overload delegates to the string
                    // overload below, whose SDK guard makes it return its default here, so only
                    // one overload acts on a URL.
                    val initResult = super.shouldOverrideUrlLoading(view, request)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val url = request.url
                        if (url != null) {
                            val link = url.toString()
                            Logging.log("MURL", link, false)
                            val parts = Regex("/").split(link).toTypedArray()
                            val lastPart = parts[parts.size - 1]
                            // The finish page on the expected payment host starts
                            // onPaymentFinished, but initResult is still returned, so the WebView
                            // keeps loading that page.
                            if (StringUtils.matches(lastPart, finishPage, false) &&
                                StringUtils.matches(parts[2], "api.cardpay.example", false)
                            ) {
                                onPaymentFinished()
                            } else {
                                val firstPart = parts[0]
                                // For this app-scheme link, launchDeepLink stores the launch state
                                // and starts an external activity. The WebView then reloads the
                                // created operation's URL, and true claims the navigation so the
                                // WebView never tries to open the scheme itself.
                                if (StringUtils.matches(firstPart, "sberpay", false)) {
                                    Log.d("MURL", "sberpay")
                                    val deepLinkArguments = Uri.parse(link)
                                    launchDeepLink(deepLinkArguments)
                                    val operationItem = viewModel.createdOperation
                                    goToUrl(operationItem!!.url)
                                    return true
                                }
                                // For the app store host, loading is stopped, yet the method still
                                // falls through to return initResult.
                                if (parts.size > 2 && StringUtils.matches(parts[2], "play.google.com", false) && webView != null) {
                                    webView!!.stopLoading()
                                }
                                // An intent: URL is converted by launchIntentUrl, and returning
                                // true keeps the WebView from loading it.
                                if (StringUtils.matches(firstPart, "intent:", false)) {
                                    Log.d("MURL", "sbp")
                                    launchIntentUrl(link)
                                    return true
                                }
                            }
                        }
                    }
                    return initResult
                }

                @Suppress("deprecation")
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val initResult = super.shouldOverrideUrlLoading(view, url)
                    // Acts only below API 24, where the system calls this overload; the steps
                    // mirror the request-based overload so both API ranges react to the same URLs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Logging.log("MURL", url, false)
                        val parts = Regex("/").split(url).toTypedArray()
                        val lastPart = parts[parts.size - 1]
                        if (StringUtils.matches(lastPart, finishPage, false) &&
                            StringUtils.matches(parts[2], "api.cardpay.example", false)
                        ) {
                            onPaymentFinished()
                        } else {
                            val firstPart = parts[0]
                            if (StringUtils.matches(firstPart, "sberpay", false)) {
                                val deepLinkArguments = Uri.parse(url)
                                launchDeepLink(deepLinkArguments)
                                val operationItem = viewModel.createdOperation
                                goToUrl(operationItem!!.url)
                                return true
                            }
                            if (parts.size > 2 && StringUtils.matches(parts[2], "play.google.com", false) && webView != null) {
                                webView!!.stopLoading()
                            }
                            if (StringUtils.matches(firstPart, "intent:", false)) {
                                Log.d("MURL", "sbp")
                                launchIntentUrl(url)
                                return true
                            }
                        }
                    }
                    return initResult
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                @Suppress("deprecation")
                @SuppressLint("WebViewClientOnReceivedSslError")
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // From API 24 the error goes to the default handling, which cancels the load.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        super.onReceivedSslError(view, handler, error)
                    } else {
                        // Older devices: accept an untrusted certificate only if the app's own trust store trusts it and it names the page's host.
                        var trusted = false
                        if (error != null) {
                            // Only an untrusted-certificate error is considered; every other SSL
                            // error leaves trusted false and the load is cancelled.
                            if (error.primaryError == SslError.SSL_UNTRUSTED) {
                                val certificate = error.certificate
                                certificate.issuedTo.dName
                                try {
                                    // SslCertificate has no public accessor for the
                                    // X509Certificate on these versions, so the private
                                    // mX509Certificate field is read by reflection; if it is
                                    // missing or inaccessible, the outer catch leaves trusted
                                    // false.
                                    val x509CertificateField =
                                        certificate.javaClass.getDeclaredField("mX509Certificate")
                                    x509CertificateField.isAccessible = true
                                    val x509Certificate =
                                        x509CertificateField[certificate] as X509Certificate
                                    // The chain holds only the leaf certificate, so validation has
                                    // to succeed from that certificate alone against the app's own
                                    // trust store.
                                    val chain = arrayOf(x509Certificate)
                                    // Trust managers are tried in order; one that throws is
                                    // skipped, and the first that accepts the chain decides the
                                    // result and ends the loop.
                                    for (trustManager in ManualTrustManagerFactory.getTrustStore().trustManagers) {
                                        if (trustManager is X509TrustManager) {
                                            val x509TrustManager = trustManager
                                            try {
                                                x509TrustManager.checkServerTrusted(chain, "generic")
                                                // Trust alone is not enough: the host of error.url
                                                // must also match the certificate per
                                                // OkHostnameVerifier, and a URL without a host gives
                                                // false.
                                                trusted = Uri.parse(error.url).host?.let { OkHostnameVerifier.verify(it, chain[0]) } == true
                                                break
                                            } catch (ignored: Exception) {
                                            }
                                        }
                                    }
                                } catch (ignored: Exception) {
                                }
                            }
                        }
                        // proceed continues the load with this certificate and cancel stops it;
                        // with a null handler neither happens.
                        if (trusted) {
                            handler?.proceed()
                        } else {
                            handler?.cancel()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // With fast pay active the activity must be a FastPayActivity, otherwise the parent
            // must be a TransportCardFragment, or the cast throws.
            if (App.isFastPayActive) {
                (activity as FastPayActivity).handleError(ex)
            } else {
                (requireParentFragment() as TransportCardFragment).handleError(ex)
            }
        }

        // Loading is ended even when setup failed, so the host does not stay in its loading state.
        if (App.isFastPayActive) {
            (activity as FastPayActivity).hideLoading()
        } else {
            (requireParentFragment() as TransportCardFragment).handleLoadingEnd()
        }

        try {
            // A null createdOperation throws here and is reported like a setup error instead of
            // escaping onCreateView.
            val operationItem = viewModel.createdOperation
            goToUrl(operationItem!!.url)
        } catch (ex: Exception) {
            if (App.isFastPayActive) {
                (activity as FastPayActivity).handleError(ex)
            } else {
                (requireParentFragment() as TransportCardFragment).handleError(ex)
            }
        }
        return view
    }

    fun goToUrl(url: String?) {
        // Launched in the fragment's lifecycle scope, so the load runs on the main thread and is
        // dropped if the scope is cancelled; a null url or missing WebView does nothing.
        lifecycleScope.launch { if (url != null) webView?.loadUrl(url) }
    }

    /**
     * Called from the URL handlers on the finish page and from onResume. It switches the host to
     * its loading state, then schedules the completion step on the main looper after 5 seconds. A
     * failure before the runnable is posted is swallowed, so no completion is scheduled.
     */
    fun onPaymentFinished() {
        try {
            if (App.isFastPayActive) {
                val activity = activity as FastPayActivity
                activity.showLoading(false)
            } else {
                val fragment = requireParentFragment() as TransportCardFragment
                fragment.handleLoadingStart(false)
            }

            val looper = Looper.getMainLooper()
            val handler = Handler(looper)

            // Retries every 5 seconds until the completion step could be started.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    var isFastPayActive = false
                    try {
                        // If reading the flag throws, the same runnable is rescheduled 5 seconds
                        // later, without an isAdded check.
                        isFastPayActive = App.isFastPayActive
                    } catch (ignored: Exception) {
                        handler.postDelayed(this, 5000)
                        return
                    }

                    try {
                        // Fast-pay mode runs PayCompleteContinuation in the activity's scope;
                        // otherwise the parent fragment opens its pay-waiting screen in its own
                        // scope.
                        if (isFastPayActive) {
                            val activity = activity as FastPayActivity
                            val payCompleteContinuation = PayCompleteContinuation(activity)
                            activity.lifecycleScope.launch { payCompleteContinuation() }
                        } else {
                            val fragment = requireParentFragment() as TransportCardFragment
                            fragment.lifecycleScope.launch { fragment.goToPayWaitingFragment() }
                        }
                    } catch (ignored: Exception) {
                        // A failed cast or lookup, for example requireParentFragment after
                        // detaching, retries in 5 seconds only while the fragment is still added,
                        // so removing the fragment ends the retries.
                        if (isAdded) handler.postDelayed(this, 5000)
                    }
                }
            }, 5000)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Saves LaunchArguments built from the view model, then starts an Intent whose only content is
     * the link as data.
     */
    private fun launchDeepLink(uri: Uri) {
        Logging.log("MURL", "URI:$uri", false)
        val intent = Intent()
        intent.data = uri
        try {
            val viewModel = viewModel
            // Both operationItem and createdOperation must be non-null; otherwise the !! throws
            // before startActivity and the catch path runs.
            LaunchArguments(
                viewModel.cardNumber,
                viewModel.cardName,
                viewModel.isLinked,
                viewModel.isAttached,
                viewModel.operationItem!!,
                viewModel.createdOperation!!
            ).save()
            startActivity(intent)
        } catch (ex: Exception) {
            Logging.log("DEEPLINK", "payException", false)
            // On failure the deeplink-operation entry in the settings preferences is removed, and
            // commit writes it synchronously before the method returns.
            App.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .also {
                    it.remove("deeplink-operation")
                    it.commit()
                }
        }
    }

    private fun launchIntentUrl(link: String) {
        Logging.log("MURL", "URI:$link", false)
        // An unparsable intent: link is logged and ignored, so nothing is launched and sbpLaunched
        // stays unchanged.
        val intent = try {
            Intent.parseUri(link, Intent.URI_INTENT_SCHEME)
        } catch (ex: Exception) {
            Logging.log("DEEPLINK", "payException", false)
            return
        }
        // Adding BROWSABLE and clearing component and selector keeps the page from addressing a
        // specific component; only activities that accept browsable intents can resolve it.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        // The mask clears the four URI-grant flags, so the link cannot grant the target any URI
        // permission.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        try {
            startActivity(intent)
            // Set only when startActivity did not throw, so onResume runs completion only after an
            // actual launch.
            sbpLaunched = true
        } catch (ex: Exception) {
            Logging.log("DEEPLINK", "payException", false)
            // A failed launch, such as no matching activity, removes the deeplink-operation entry
            // the same way as launchDeepLink does.
            App.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .also {
                    it.remove("deeplink-operation")
                    it.commit()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        if (sbpLaunched) {
            // Reset before onPaymentFinished so later resumes do not schedule the completion
            // again.
            sbpLaunched = false
            onPaymentFinished()
        }
    }
}
