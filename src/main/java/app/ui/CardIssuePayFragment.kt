/*
 * Shows the payment page for a virtual-card issue operation in a WebView and watches its
 * navigation for the end of payment. onCreateView sets up the WebView and its client, hides the
 * parent's loading indicator and loads the URL of the shared model's issue operation. A finish
 * page on the payment host schedules a delayed task that runs PayCompleteTask through the parent
 * VirtualCardIssueFragment. Intent links and the payment-app scheme are handed to other
 * activities, and pendingPayCheck makes onResume schedule that task after the user comes back.
 * onDestroy drops any queued task.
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
import app.args.ArgsStore
import app.args.VirtualCardArgs
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import app.ui2.goToPayCoroutine
import app.ui2.PayCompleteTask
import app.ui2.VirtualCardIssueFragment
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.ManualTrustManagerFactory
import ru.ps55.omka.R
import text.StringUtils

class CardIssuePayFragment : InjectedFragmentS() {
    private val sharedModel by activityViewModels<SharedVirtualCardIssueViewModel>()
    /**
     * Matched as a substring of the last path segment, so "finish.html?id=1" also counts.
     */
    private val finishPage = "finish.html"
    private var webView: WebView? = null
    /**
     * Set after an intent link opens another activity, and consumed once by onResume.
     */
    private var pendingPayCheck = false
    /**
     * Main-looper handler shared by every scheduled check, so onDestroy can remove them all in one
     * call.
     */
    private val payCheckHandler = Handler(Looper.getMainLooper())
    private val virtualCardModel by activityViewModels<VirtualCardViewModel>()

    /**
     * Caching is off, so each load fetches the page again. A failure while setting up the WebView
     * goes to the parent's handleError, but the parent's loading indicator is still hidden and the
     * URL load below still runs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Logging.logger.log("PAY ISSUE", "ONCreateView")
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_pay, container, false)
        try {
            webView = view.findViewById(R.id.webView)
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
            webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            val webViewClient = object : WebViewClient() {
                // Before Android N, certificates are also checked against the app's own trust store
                @SuppressLint("WebViewClientOnReceivedSslError")
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?,
                ) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        var available = false
                        // Only an untrusted-issuer error gets the manual check. Any other error
                        // leaves available false and is cancelled.
                        if (error != null && error.primaryError == SslError.SSL_UNTRUSTED) {
                            val cert = error.certificate
                            cert.issuedTo.dName
                            try {
                                // SslCertificate keeps its X509Certificate in a private field,
                                // which is read here by reflection. If the field is missing, the
                                // outer catch leaves the load cancelled.
                                val internalCertificateField =
                                    cert.javaClass.getDeclaredField("mX509Certificate")
                                internalCertificateField.isAccessible = true
                                val internalCertificate =
                                    internalCertificateField[cert] as X509Certificate

                                val x509Certificates = arrayOf(internalCertificate)

                                // The first X509 trust manager that accepts the certificate
                                // decides the result, which is then whether the URL's host matches
                                // the certificate, and the loop stops. A trust manager that throws
                                // is skipped and the next one is tried.
                                for (tm in ManualTrustManagerFactory.getTrustStore().trustManagers) {
                                    if (tm is X509TrustManager) {
                                        try {
                                            val aType = "generic"
                                            tm.checkServerTrusted(x509Certificates, aType)
                                            // A URL without a host gives null, which is not equal
                                            // to true, so the load stays cancelled.
                                            available = Uri.parse(error.url).host?.let { OkHostnameVerifier.verify(it, x509Certificates[0]) } == true
                                            break
                                        } catch (e: Exception) {
                                        }


                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }

                        // Proceed only when a trust manager accepted the certificate and it names
                        // the page's host; every other SSL error cancels.
                        if (available) {
                            handler?.proceed()
                        } else {
                            handler?.cancel()
                        }
                    } else {
                        // From N on, the default handling applies, which cancels the load.
                        super.onReceivedSslError(view, handler, error)
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Acts only while this fragment is hidden, handing off to goToPayCoroutine in
                    // the parent's scope.
                    if (isHidden) {
                        run {
                            val parent = requireParentFragment() as VirtualCardIssueFragment
                            Logging.logger.log("TransportCard", "GoToPay")
                            val scope = parent.lifecycleScope

                            CoroutineUtils.launch(scope) { goToPayCoroutine(parent) }
                        }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    Log.d("MURL", "start $url")
                    super.onPageStarted(view, url, favicon)
                }

                // This overload acts only below API N. The request overload applies the same
                // routing on newer devices. Returning true keeps the WebView from loading the URL
                // itself.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    var available = super.shouldOverrideUrlLoading(view, url)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Logging.logger.log("MURL", url)
                        val chunks = url.split("/".toRegex()).toTypedArray()
                        val page = chunks[chunks.size - 1]
                        if (StringUtils.contains(page, finishPage) && StringUtils.contains(
                                chunks[2],
                                "api.payments.example"
                            )
                        ) {
                            schedulePayCheck()
                        } else if (StringUtils.contains(chunks[0], "sberpay")) {
                            val uri = Uri.parse(url)

                            handleDeepLink(uri)

                            val cardOp = sharedModel.issueOperation.value!!

                            goToUrl(cardOp.url)
                            available = true
                        } else {
                            // Store links are stopped, but the default return value stands unless
                            // the URL is also an intent link.
                            if (chunks.size > 2 && StringUtils.contains(chunks[2], "play.google.com")) {
                                webView?.stopLoading()
                            }
                            if (StringUtils.contains(chunks[0], "intent:")) {
                                Log.d("MURL", "sbp")
                                launchIntentUrl(url)
                                available = true
                            }
                        }
                    }
                    return available
                }

                // Same routing as the string overload, used from API N with the request's URL. A
                // request with no URL keeps the default result.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    var available = super.shouldOverrideUrlLoading(view, request)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val stringUrl = request.url?.toString()

                        if (stringUrl != null) {
                            Logging.logger.log("MURL", stringUrl)
                            val chunks = stringUrl.split("/".toRegex()).toTypedArray()
                            val page = chunks[chunks.size - 1]
                            if (StringUtils.contains(page, finishPage) && StringUtils.contains(
                                    chunks[2],
                                    "api.payments.example"
                                )
                            ) {
                                schedulePayCheck()
                            } else if (StringUtils.contains(chunks[0], "sberpay")) {
                                Log.d("MURL", "sberpay")

                                val uri = Uri.parse(stringUrl)

                                handleDeepLink(uri)

                                val cardOp = sharedModel.issueOperation.value!!
                                goToUrl(cardOp.url)
                                available = true
                            } else {
                                if (chunks.size > 2 && StringUtils.contains(chunks[2], "play.google.com")) {
                                    webView?.stopLoading()
                                }
                                if (StringUtils.contains(chunks[0], "intent:")) {
                                    Log.d("MURL", "sbp")

                                    launchIntentUrl(stringUrl)
                                    available = true
                                }
                            }
                        }
                    }
                    return available
                }
            }

            webView!!.webViewClient = webViewClient

        } catch (e: Exception) {
            val vw = requireParentFragment() as VirtualCardIssueFragment
            vw.handleError(e)
        }

        run {
            val parent = requireParentFragment() as VirtualCardIssueFragment
            parent.hideLoading()
        }
        try {
            // issueOperation must already hold a value. If it is null, the !! throws and the
            // parent's handleError receives the exception.
            val cardOp = sharedModel.issueOperation.value!!
            goToUrl(cardOp.url)
        } catch (e: Exception) {
            val vw = requireParentFragment() as VirtualCardIssueFragment
            vw.handleError(e)
        }

        return view
    }

    /**
     * Saves the operation id and issue operation in ArgsStore as VirtualCardArgs, then starts an
     * implicit intent carrying only the URI. If anything fails, the deeplink-operation preference
     * is removed with a synchronous commit.
     */
    private fun handleDeepLink(data: Uri) {
        val uri = "URI:$data"
        Logging.logger.log("MURL", uri)


        val intent = Intent()
        intent.data = data

        try {
            val issueId = sharedModel.operationId
            val cardOp = sharedModel.issueOperation.value!!
            ArgsStore.put(VirtualCardArgs(issueId, cardOp))
            startActivity(intent)
        } catch (ex: Exception) {
            Logging.logger.log("DEEPLINK", "payException")
            val settings = App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.remove("deeplink-operation")
            editor.commit()

        }
    }

    private fun launchIntentUrl(data: String) {
        val uri = "URI:$data"
        Logging.logger.log("MURL", uri)



        // A malformed intent URI is logged and ignored, leaving pendingPayCheck unchanged.
        val intent = try {
            Intent.parseUri(data, Intent.URI_INTENT_SCHEME)
        } catch (ex: Exception) {
            Logging.logger.log("DEEPLINK", "payException")
            return
        }
        // Adding the browsable category and clearing the component and selector means the parsed
        // intent cannot target a specific class named inside the URI.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        try {
            startActivity(intent)
            // Set only after startActivity succeeds, so coming back to this fragment starts a pay
            // check in onResume.
            pendingPayCheck = true
        } catch (ex: Exception) {
            Logging.logger.log("DEEPLINK", "payException")
            val settings = App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.remove("deeplink-operation")
            editor.commit()

        }
    }


    /**
     * The load runs in this fragment's lifecycle scope, and a null URL does nothing.
     */
    private fun goToUrl(url: String?) {
        run {
            val scope = lifecycleScope
            CoroutineUtils.launch(scope) {
                if (url != null) {
                    webView?.loadUrl(url)
                }
            }
        }
    }

    /**
     * Shows the parent's loading indicator and posts a task that starts PayCompleteTask in the
     * parent's scope after 5 seconds. Each call posts its own task. If the parent cannot be
     * reached when scheduling, the exception is swallowed and nothing is posted.
     */
    fun schedulePayCheck() {
        try {
            val vw = requireParentFragment() as VirtualCardIssueFragment
            vw.showLoading()
            val handler = payCheckHandler
            // Retries every 5 seconds until the parent fragment is available again
            val task = object : Runnable {
                override fun run() {
                    try {
                        val parent = requireParentFragment() as VirtualCardIssueFragment
                        val scope = parent.lifecycleScope

                        val coroutine = PayCompleteTask(parent)
                        CoroutineUtils.launch(scope) { coroutine.execute() }
                    } catch (ex: Exception) {
                        handler.postDelayed(this, 5000)
                    }
                }
            }
            handler.postDelayed(task, 5000)
        } catch (ex: Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before scheduling, so a later resume does not start another check.
        if (pendingPayCheck) {
            pendingPayCheck = false
            schedulePayCheck()
        }
    }

    override fun onDestroy() {
        // Removing every callback stops a retrying task from running after the fragment is
        // destroyed.
        payCheckHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
