/*
 * Serves the info endpoints by handing each one to its request object. Only the two about calls
 * use session handling: aboutCompanyInternal checks the session without pre-login and runs the
 * about request with the given mode. On status 6 with a stored user id it logs in and repeats the
 * request once. Offer, contacts and regulations are fetched directly, with no session check or
 * retry.
 */
package api.helpers

import app.prefs.SessionStore
import info.AboutRequest
import info.ContactsRequest
import info.OfferRequest
import info.RegulationsRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.AboutMode
import ru.cyvezo.transport.api.models.info.AboutResponseData
import ru.cyvezo.transport.api.models.info.ContactsResponseData
import ru.cyvezo.transport.api.models.info.OfferResponseData
import ru.cyvezo.transport.api.models.info.RegulationsResponseData

class InfoHelperImpl(
    private val sessionHelper: SessionHelper,
    private val offerRequest: OfferRequest,
    private val regulationsRequest: RegulationsRequest,
    private val contactsRequest: ContactsRequest,
    private val aboutRequest: AboutRequest,
) : InfoHelper {

    override suspend fun getAboutText(): ApiResponse<AboutResponseData> {
        return aboutCompanyInternal(AboutMode.MODE_TEXT)
    }

    override suspend fun getAboutUpdated(): ApiResponse<AboutResponseData> {
        return aboutCompanyInternal(AboutMode.MODE_UPDATED)
    }

    /**
     * No ensureSession call comes before this request or the next two, so they run whatever the
     * session state.
     */
    override suspend fun getOffer(): ApiResponse<OfferResponseData> {
        return offerRequest.execute()
    }

    override suspend fun getContacts(): ApiResponse<ContactsResponseData> {
        return contactsRequest.execute()
    }

    override suspend fun getRegulations(): ApiResponse<RegulationsResponseData> {
        return regulationsRequest.execute()
    }

    /**
     * mode comes from an AboutMode constant chosen by the public about methods and is passed
     * unchanged to both the first and the repeated request.
     */
    private suspend fun aboutCompanyInternal(mode: String): ApiResponse<AboutResponseData> {
        val res = sessionHelper.ensureSession(allowPreLogin = false)
        when (res.status) {
            0 -> Unit
            else -> return ApiResponse.result(res.status)
        }

        return aboutRequest.execute(mode)
            .let { response ->
                // Status 6 with a stored user: log in again and retry
                if (!SessionStore.SessionManager.hasUserId() || response.status != 6) {
                    response
                } else {
                    // Repeats the request once after the fresh login.
                    when (val loginRes = sessionHelper.login().status) {
                        0 -> {
                            // This is a plain repeat, not a recursive call, so ensureSession is
                            // not run again and a second status 6 is returned to the caller as is.
                            aboutRequest.execute(mode)
                        }
                        else -> {
                            ApiResponse.result(loginRes)
                        }
                    }
                }
            }
    }
}
