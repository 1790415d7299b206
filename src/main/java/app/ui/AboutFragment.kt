/*
 * Shows HTML from the activity-scoped InfoViewModel in a WebView and intercepts every link tapped
 * in it, so the WebView never navigates on its own. A custom WebViewClient sorts each URL into
 * three groups. Inner deeplinks go to DeeplinkRouter inside NewMainActivity. Service deeplinks are
 * matched against ServicesViewModel's list and handed to the activity as a pending service.
 * Everything else, and any deeplink that cannot be resolved, opens through an ACTION_VIEW intent.
 * The host activity is cast straight to NewMainActivity, so the fragment only works inside that
 * activity.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.activityViewModels
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.utils.WebViewHelper
import ru.ps55.omka.R

class AboutFragment : HiltFragmentSeven() {
    private lateinit var webView: WebView

    /**
     * Both view models are scoped to the activity, so the HTML and the services list are the
     * instances the activity and its other fragments share.
     */
    private val infoViewModel: InfoViewModel by activityViewModels()
    private val servicesViewModel: ServicesViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        webView = view.findViewById(R.id.webView)
        
        // Both shouldOverrideUrlLoading overloads hold the same routing, each limited to its own
        // side of API level N, so a tapped link is routed by exactly one of them.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                super.shouldOverrideUrlLoading(view, url)
                // Below API N only this String overload is called; on N and above the body is
                // skipped and the method just returns true.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    when {
                        DeeplinkRouter.isInnerDeeplink(url) -> {
                            // DeeplinkRouter.process reports whether it handled the link; a false
                            // result falls back to handing the URL to the system.
                            val handled = (App.currentActivity as NewMainActivity).let {
                                DeeplinkRouter.process(url, it)
                            }
                            if (!handled) {
                                view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                        DeeplinkRouter.isServiceDeeplink(url) -> {
                            // The service must have a url exactly equal to the tapped link; a
                            // missing list, no match or any exception gives null, which sends the
                            // link to an external app.
                            val it = try {
                                servicesViewModel.services.value?.firstOrNull { url == it.url }
                            } catch (e: Exception) {
                                null
                            }
                            if (it != null) {
                                val activity = App.currentActivity as NewMainActivity
                                // The matched ServiceItem is only stored on the activity here;
                                // opening it is left to NewMainActivity.
                                activity.setPendingService(it)
                            } else {
                                view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                        else -> {
                            view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                }
                // Returning true on every call keeps the WebView on the loaded HTML, whatever
                // branch ran.
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // A request whose url is null is ignored but still returns true, so nothing
                    // loads.
                    request.url?.toString()?.also { url ->
                        Logging.log("FAQ_URL", url, false)
                        when {
                            DeeplinkRouter.isInnerDeeplink(url) -> {
                                Logging.log("FAQ_URL", "INNER DEEPLINK", false)
                                val handled = (App.currentActivity as NewMainActivity).let {
                                    DeeplinkRouter.process(url, it)
                                }
                                if (!handled) {
                                    view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            }
                            DeeplinkRouter.isServiceDeeplink(url) -> {
                                Logging.log("FAQ_URL", "SERVICE DEEPLINK", false)
                                val it = try {
                                    servicesViewModel.services.value?.firstOrNull { url == it.url }
                                } catch (e: Exception) {
                                    null
                                }
                                if (it != null) {
                                    Logging.log("FAQ_URL", "OPEN SERVICE", false)
                                    val activity = App.currentActivity as NewMainActivity
                                    activity.setPendingService(it)
                                } else {
                                    view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            }
                            else -> {
                                view.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                    }
                }
                return true
            }
        }
        val settings = webView.settings
        // Applies only to text whose size the HTML does not set itself.
        settings.defaultFontSize = 15
        // The raw HTML from InfoViewModel is passed through WebViewHelper.formatHtmlData before
        // display.
        val htmlData = WebViewHelper.formatHtmlData(infoViewModel.html())
        webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null)
        (activity as NewMainActivity).loadingEnd()
        setHasOptionsMenu(true)
        return view
    }
}
