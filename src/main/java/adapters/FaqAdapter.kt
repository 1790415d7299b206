/*
 * Shows a list of FAQ entries in which each question is HTML text and each answer is an HTML page
 * in a WebView that the row can expand or collapse. Which entries are open is kept in
 * expandedItems rather than in the recycled views. onBindViewHolder restores that state each time
 * a row is rebound, and toggleExpand flips it on tap. Links tapped inside an answer go through
 * FaqWebViewClient: app deeplinks are handed to DeeplinkRouter, service deeplinks are matched
 * against the services given to the constructor, and other links open in an external app.
 */
package adapters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.Logging as Logger
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.faq.Faq
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.utils.WebViewHelper
import ru.ps55.omka.R

class FaqAdapter(val services: List<ServiceItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Entries to show, read directly by getItemCount and onBindViewHolder.
     */
    var faqs: List<Faq> = arrayListOf()

    override fun getItemCount() = faqs.size

    var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Open entries, tested with contains and remove, so matching relies on Faq's equals. Entries
     * that compare equal open and close together, and each lookup scans the whole list.
     */
    val expandedItems = arrayListOf<Faq>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        (holder as FaqViewHolder).run {
            val faq = faqs.get(pos)

            // Flag 0 is legacy HtmlCompat mode; markup in the title is rendered rather than shown
            // as tags.
            question.text = HtmlCompat.fromHtml(faq.title, 0)
            webView.settings.defaultFontSize = 14

            val data = WebViewHelper.formatHtmlData(faq.answer)
            val icon = ContextCompat.getDrawable(App.context, R.drawable.ic_expand_more)
            expandIcon.setImageDrawable(icon)
            // The asset base URL lets relative references in the answer HTML resolve to files
            // under the app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null)

            // Visibility is set on every bind in both directions, because a recycled holder keeps
            // whatever state its previous entry left.
            val expanded = expandedItems.contains(faq)

            if (expanded) {
                expandIcon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_expand_less))
                webView.visibility = View.VISIBLE
                webFrame.visibility = View.VISIBLE
            } else {
                expandIcon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_expand_more))
                webView.visibility = View.GONE
                webFrame.visibility = View.GONE
            }

            // The answer TextView always stays hidden; the answer is shown only through the
            // WebView.
            answer.visibility = View.GONE

            // The lambda captures this bind's faq, so a tap toggles the entry the row showed when
            // it was bound.
            question.setOnClickListener { toggleExpand(this, faq, pos == faqs.size - 1)  }
            expandIcon.setOnClickListener { toggleExpand(this, faq, pos == faqs.size - 1) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(R.layout.faq_item, parent, false)
        return FaqViewHolder(item)
    }

    inner class FaqViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val question: TextView = view.findViewById(R.id.faqQuestion)
        val answer: TextView = view.findViewById(R.id.faqAnswer)
        val expandIcon: ImageView = view.findViewById(R.id.open_flag)

        val webView: WebView = view.findViewById(R.id.webView)
        val webFrame: FrameLayout = view.findViewById(R.id.webFrame)

        init {
            // Each holder gets its own client, so link taps in every answer go through the routing
            // below.
            webView.webViewClient = FaqWebViewClient(this@FaqAdapter)
        }

        inner class FaqWebViewClient(private val faqAdapter: FaqAdapter) : WebViewClient() {

            /**
             * Handles link taps on devices below API 24; on newer devices this overload does
             * nothing and the request overload does the routing. It returns true in every case, so
             * the WebView never navigates inside the row.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                super.shouldOverrideUrlLoading(view, url)

                // From API 24 on, links arrive through the WebResourceRequest overload
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (DeeplinkRouter.isInnerDeeplink(url)) {
                        val activity: NewMainActivity = App.currentActivity as NewMainActivity
                        // When DeeplinkRouter does not handle the link, it falls back to an
                        // ACTION_VIEW intent. ActivityNotFoundException, meaning no app can open
                        // the link, is ignored.
                        if (!DeeplinkRouter.process(url, activity)) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                            }
                        }
                    } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                        // Only a service whose url equals the link exactly can match. The first
                        // match is set as pending on the main activity, and the return inside let
                        // leaves the method, skipping the external open below.
                        faqAdapter.services.firstOrNull { url == it.url }?.let { service ->
                            val activity: NewMainActivity = App.currentActivity as NewMainActivity
                            activity.setPendingService(service)
                            return true
                        }

                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                        return true
                    } else {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }

                return true
            }

            /**
             * Same routing as the String overload, for API 24 and up, plus logging under the
             * FAQ_URL tag; a request with no URL is consumed without any action.
             */
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                super.shouldOverrideUrlLoading(view, request)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val url = request.url?.toString() ?: return true

                    Logger.log("FAQ_URL", url, false)

                    if (DeeplinkRouter.isInnerDeeplink(url)) {
                        Logger.log("FAQ_URL", "INNER DEEPLINK", false)
                        val activity: NewMainActivity = App.currentActivity as NewMainActivity

                        if (!DeeplinkRouter.process(url, activity)) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                            }
                        }
                    } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                        Logger.log("FAQ_URL", "SERVICE DEEPLINK", false)
                        faqAdapter.services.firstOrNull { url == it.url }?.let { service ->
                            Logger.log("FAQ_URL", "OPEN SERVICE", false)

                            // Here, if the cast of the current activity or setPendingService
                            // fails, the error is caught and the link is opened externally
                            // instead; any error from that is also ignored.
                            try {
                                val activity: NewMainActivity = App.currentActivity as NewMainActivity
                                activity.setPendingService(service)
                            } catch (e: Exception) {
                                try {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    view.context?.startActivity(intent)
                                } catch (e: Exception) {
                                }
                            }

                            return true
                        }

                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                        return true
                    } else {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }

                return true
            }
        }
    }

    /**
     * Flips the entry's membership in expandedItems, then sets only this holder's icon and
     * visibility directly instead of rebinding. The result matches what onBindViewHolder would
     * show for the new state.
     */
    private fun toggleExpand(holder: FaqViewHolder, item: Faq, last: Boolean) {
        if (expandedItems.contains(item)) {
            expandedItems.remove(item)
        } else {
            expandedItems.add(item)
        }
        holder.run {
            if (expandedItems.contains(item)) {
                expandIcon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_expand_less))
                webView.visibility = View.VISIBLE
                webFrame.visibility = View.VISIBLE
            } else {
                expandIcon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_expand_more))
                webView.visibility = View.GONE
                webFrame.visibility = View.GONE
            }
        }
    }
}
