/*
 * Shows one news item by id: the view model is asked to load it, and three observers react to its
 * loading, news and error data. Links tapped in the WebView never load inside it. Each one goes to
 * the in-app deeplink router, is opened as a matching service from the services list, or is sent
 * to an external viewer through ACTION_VIEW. Both WebViewClient link callbacks share this routing,
 * and each acts only on its own Android version range. The toolbar Home item goes back through the
 * main activity.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import app.prefs.DateUtils
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.NewsFragmentViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.utils.WebViewHelper
import ru.ps55.omka.R
import androidx.core.text.HtmlCompat
import androidx.fragment.app.createViewModelLazy

class NewsFragment(val newsId: Int) : HiltContextFragmentE() {
    private val news: News? = null

    private lateinit var dateView: TextView
    private lateinit var titleView: TextView
    private lateinit var webView: WebView

    val fragmentProvider = FragmentProvider(this)
    /**
     * NONE mode takes no lock, so this owner must only be read from one thread.
     */
    val viewModelStoreOwner = lazy(LazyThreadSafetyMode.NONE, ViewModelStoreOwnerGetter(fragmentProvider))
    /**
     * Scoped to the owner resolved through the fragment provider, with extras and factory looked
     * up from that same owner.
     */
    private val newsViewModel by createViewModelLazy(
        NewsFragmentViewModel::class,
        OwnerViewModelStoreLambda(viewModelStoreOwner),
        DefaultExtrasProvider2(viewModelStoreOwner),
        ViewModelFactoryLookup(this, viewModelStoreOwner)
    )

    /**
     * Only its services list is read, and only when a service link is tapped.
     */
    private val servicesViewModel by createViewModelLazy(
        ServicesViewModel::class,
        ViewModelStoreLambda(this),
        DefaultExtrasProvider(this),
        RequireActivityFactoryLambda(this)
    )

    fun showNews(news: News) {
        val html = WebViewHelper.formatHtmlData(news.description)
        // The assets base URL makes relative links and resources in the description resolve
        // against the app's asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
        // The date is reparsed from the server's full pattern into the app pattern that shows time
        // up to the minute.
        dateView.text = DateUtils.convertDateFormat(
            news.created,
            DateUtils.DatePatterns.SERVER_FULL,
            DateUtils.DatePatterns.APP_UP_TO_MINUTE
        )
        titleView.text = HtmlCompat.fromHtml(news.title, 63)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base result is discarded; this fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        dateView = view.findViewById(R.id.newsDate)
        titleView = view.findViewById(R.id.newsTitle)
        webView = view.findViewById(R.id.webView)
        val settings = webView.settings

        settings.defaultFontSize = 15
        webView.webViewClient = object : WebViewClient() {
            // Legacy string callback: it acts only below API level N, because newer versions route
            // links through the request overload. It returns true either way, so the WebView
            // itself never navigates.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                super.shouldOverrideUrlLoading(view, url)
                run {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // In-app deeplinks go to DeeplinkRouter with the current activity; if
                        // processing reports failure, the URL is opened externally.
                        if (DeeplinkRouter.isInnerDeeplink(url)) {
                            val ok =
                                DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)
                            if (!ok) {
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(i)
                            }
                        } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                            // Service links are matched by exact URL against the loaded list. A
                            // missing list counts as empty, and any exception during lookup counts
                            // as no match.
                            val service: ServiceItem? = try {
                                val items = servicesViewModel.services.value ?: emptyList()
                                items.firstOrNull { it.url == url }
                            } catch (_: Exception) {
                                null
                            }
                            // A match is queued on the main activity as its pending service; with
                            // no match, the link falls back to the external viewer.
                            if (service != null) {
                                (App.currentActivity as NewMainActivity).setPendingService(
                                    service
                                )
                            } else {
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(i)
                            }
                        } else {
                            // Any other URL goes to whichever app handles ACTION_VIEW.
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(i)
                        }
                    }
                }
                return true
            }

            // Request-based callback for N and above: it uses the same routing as the string
            // overload and adds FAQ_URL logs. A request without a URL is consumed and does
            // nothing.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                super.shouldOverrideUrlLoading(view, request)
                run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        request.url?.toString()?.also { url ->
                            Logging.log("FAQ_URL", url, false)
                            if (DeeplinkRouter.isInnerDeeplink(url)) {
                                Logging.log("FAQ_URL", "INNER DEEPLINK", false)
                                val ok =
                                    DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)
                                if (!ok) {
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    view.context?.startActivity(i)
                                }
                            } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                                Logging.log("FAQ_URL", "SERVICE DEEPLINK", false)
                                val service: ServiceItem? = try {
                                    val items = servicesViewModel.services.value ?: emptyList()
                                    items.firstOrNull { it.url == url }
                                } catch (_: Exception) {
                                    null
                                }
                                if (service != null) {
                                    Logging.log("FAQ_URL", "OPEN SERVICE", false)
                                    (App.currentActivity as NewMainActivity).setPendingService(
                                        service
                                    )
                                } else {
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    view.context?.startActivity(i)
                                }
                            } else {
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(i)
                            }
                        }
                    }
                }
                return true
            }
        }
        // With no preset item, the view model loads it by id. The observers are tied to the view
        // lifecycle, so they stop receiving once the view is destroyed.
        news?.let {
            showNews(it)
        } ?: run {
            newsViewModel.newsInfo(newsId)

            newsViewModel.isLoading.observe(viewLifecycleOwner, HomeEventObserver(this, 0))
            newsViewModel.news.observe(viewLifecycleOwner, HomeEventObserver(this, 1))
            newsViewModel.error.observe(viewLifecycleOwner, HomeEventObserver(this, 2))
        }
        // Without this, onOptionsItemSelected below would not receive toolbar item clicks.
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Home triggers the activity's back handling; the base class result is returned unchanged,
     * even for Home.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home) {
            (activity as NewMainActivity).onBackPressed()
        }
        return result
    }
}
