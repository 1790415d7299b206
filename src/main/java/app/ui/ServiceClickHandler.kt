package app.ui

import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.service.ServiceItem

/**
 * Used as a click callback taking a ServiceItem, holding the fragment to reach its activity and
 * web opener.
 */
internal class ServiceClickHandler(private val fragment: ServicesFragment) :
    Function1<ServiceItem, Unit> {
    override fun invoke(service: ServiceItem) {
        // Logs every click before branching, even when nothing follows.
        Logging.logger.log(
            "SERVICE_CLICK",
            "${service.name} | ${service.icon} | ${service.url}",
            false
        )
        val hasUrl = !service.url.isNullOrEmpty()
        if (hasUrl) {
            // Urls the router accepts go to DeeplinkRouter.process with the activity; others go to
            // the fragment's openWebService.
            if (DeeplinkRouter.isInnerDeeplink(service.url!!)) {
                val url = service.url
                // The cast throws if the host activity is another type.
                val activity = fragment.requireActivity() as NewMainActivity
                DeeplinkRouter.process(url!!, activity)
            } else {
                fragment.openWebService(service)
            }
        } else {
            // Without a url, only a user lacking an id sees the registration snackbar; others get
            // no action.
            val hasUserId = SessionStore.SessionManager.hasUserId()
            if (!hasUserId) {
                val activity = fragment.requireActivity() as NewMainActivity
                activity.showRegistrationSnackbar()
            }
        }
    }
}
