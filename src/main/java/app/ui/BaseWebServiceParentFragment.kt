/*
 * Opens a web service screen as a child fragment over this services screen and tracks it.
 * openWebService runs on lifecycleScope: it hides the toolbar news icons, builds a
 * WebServiceFragment from the service URL and the current services list, and adds it into
 * R.id.content. It then switches the toolbar to an up arrow and the service name. The
 * webServiceFragment field holds that child, and deliverFileChooserResult and isWebServiceVisible
 * depend on it, so they act only after a service has been opened.
 */
package app.ui

import android.net.Uri
import android.view.MenuItem
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.prefs.Logging as Logger
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.ps55.omka.R

open class BaseWebServiceParentFragment : PlaceholderFragment() {

    /**
     * Scoped to the host activity, so the services list is shared with that activity's other
     * fragments.
     */
    private val servicesViewModel: ServicesViewModel by activityViewModels()

    /**
     * Set by openWebService and never cleared here, so the checks below test isVisible rather than
     * only null.
     */
    var webServiceFragment: WebServiceFragment? = null

    /** Whether the toolbar news icons may show; turned off while a web service is open. */
    var newsEnabled = true
    /** Toolbar news icons (plain and with new items), set by the screen that builds its menu. */
    lateinit var newsItem: MenuItem
    lateinit var newsNewItem: MenuItem
    /** Set once an opened web service has been closed again. */
    var webServiceClosed = false

    /** Runs when the web service closes: the news icons may show again. */
    open fun onWebServiceClosed() {
        newsEnabled = true
    }

    fun openWebService(webService: ServiceItem) {
        lifecycleScope.launch {
            try {
                // A null URL throws here, and the outer catch logs it before anything is added.
                val url = webService.url!!
                Logger.log("SERVICE_OPWENWEB", url, false)
                newsEnabled = false
                // The menu items are lateinit, so reading them before the menu is built throws;
                // that error is swallowed and opening goes on.
                try {
                    newsItem.isVisible = false
                    newsNewItem.isVisible = false
                } catch (e: Exception) {

                }
                // If the services LiveData holds no value yet, the fragment gets an empty list.
                webServiceFragment = WebServiceFragment(webService.url!!, servicesViewModel.services.value ?: emptyList())
                childFragmentManager.beginTransaction().apply {
                    // The new screen slides in from the top while the current content leaves
                    // without animation.
                    setCustomAnimations(R.anim.fragment_transition_slide_in_top, R.anim.fragment_transition_without_anim)
                    add(R.id.content, webServiceFragment!!, "web_service_fragment")
                    commit()
                }
                (activity as NewMainActivity).setHomeAsUpEnabled(true)
                (activity as NewMainActivity).setToolbarTitles(webService.name, null, false, false)
            } catch (e: Exception) {
                Logger.logger.logStackTrace("SERVICE_OPWENWEB", e)
            }
        }
    }

    open fun showServicesTitle() {
        (activity as NewMainActivity).setHomeAsUpEnabled(false)
        (activity as NewMainActivity).setToolbarTitles(getString(R.string.appBarTitleServices), null, false, false)
    }

    fun deliverFileChooserResult(uris: Array<Uri>?) {
        // When the web service is absent or hidden, the URIs are dropped and the callback is not
        // called.
        if (webServiceFragment?.isVisible == true) {
            try {
                webServiceFragment?.apply {
                    filePathCallback?.onReceiveValue(uris)
                }
            } catch (e: Exception) {}
        }
    }

    fun isWebServiceVisible(): Boolean {
        if (webServiceFragment?.isVisible == true) {
            return true
        }
        return false
    }

}
