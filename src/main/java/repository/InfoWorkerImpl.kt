/*
 * Refreshes several stored info items at the same time and reads cached values back from shared
 * preferences. updateContact starts four IO coroutines (offer, regulations, about-company and
 * contacts) and waits for all of them to finish. Most readers open the regional preferences group
 * derived from SessionStore.regionGroup. normalizePhone instead reads the "settings" file with a
 * key built from SessionStore.region. Every reader returns an empty string or null instead of
 * throwing. The value getSupportEmail reads is the one that updateOffer writes.
 */
package repository

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.App
import api.helpers.InfoHelper
import ru.cyvezo.transport.api.models.info.AboutResponseData
import ru.cyvezo.transport.api.models.info.ContactItem
import app.error.APIException
import app.prefs.SessionStore
import ru.cyvezo.transport.utils.SettingsKeys

class InfoWorkerImpl(val infoHelper: InfoHelper) : ProfileInfoSource {

    /**
     * Each async block catches every exception. One failing update therefore neither cancels its
     * siblings nor fails this call, and the call returns once all four blocks have finished.
     */
    override suspend fun updateContact(companyId: String) = withContext(Dispatchers.IO) {
        val asyncOffer = async {
            try {
                updateOffer()
            } catch (ignored: Exception) {
            }
        }
        val asyncRegulations = async {
            try {
                InfoUpdateRegulationsAction(this@InfoWorkerImpl)()
            } catch (ignored: Exception) {
            }
        }
        val asyncAbout = async {
            try {
                UpdateAboutCompanyInfoCoroutine(companyId, this@InfoWorkerImpl)()
            } catch (ignored: Exception) {
            }
        }
        val asyncContacts = async {
            try {
                UpdateContactsCoroutine(this@InfoWorkerImpl)()
            } catch (ignored: Exception) {
            }
        }
        // Each block already swallows its errors and yields Unit, so await and join here only wait
        // for completion.
        asyncOffer.await()
        asyncRegulations.join()
        asyncAbout.join()
        asyncContacts.join()
    }

    /**
     * Returns the "documents" string from the regional group, or an empty string when it is absent
     * or on any error.
     */
    override fun getUserName(): String {
        return try {
            App.state.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE).getString("documents", "") ?: ""
        } catch (ignored: Exception) {
            ""
        }
    }

    /**
     * Parses the "contacts-company" JSON with Gson. A missing value, an empty value or a parse
     * error all yield null.
     */
    override fun getContactInfo(): ContactItem? {
        return try {
            val gson = Gson()
            val contactsCompanyJson = App.state.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE).getString("contacts-company", "")
            if (!contactsCompanyJson.isNullOrEmpty()) {
                return gson.fromJson(contactsCompanyJson, ContactItem::class.java)
            }
            null
        } catch (ignored: java.lang.Exception) {
            null
        }
    }

    /**
     * Reads from the "settings" file, not the regional group. For example, region "ru" and type
     * "phone" give the key "about-company-ru-phone". Returns the stored AboutResponseData text, or
     * an empty string.
     */
    override fun normalizePhone(type: String): String {
        return try {
            val gson = Gson()
            val prefsName = "about-company-" + SessionStore.region + "-" + type
            val json = App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(prefsName, "")
            if (!json.isNullOrEmpty()) {
                val info = gson.fromJson(json, AboutResponseData::class.java)
                info.text ?: ""
            } else ""
        } catch (ignored: java.lang.Exception) {
            ""
        }
    }

    /**
     * Returns the offer URL stored by updateOffer, or an empty string when none is stored or on
     * error.
     */
    override fun getSupportEmail(): String {
        return try {
            App.state.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE).getString("offer", "")
                    ?: ""
        } catch (ignored: Exception) {
            ""
        }
    }

    /**
     * Statuses 0 and 7 count as success. A missing data URL is stored as an empty string, and
     * commit writes synchronously on the IO dispatcher.
     */
    private suspend fun updateOffer() = withContext(Dispatchers.IO) {
        val response = infoHelper.getOffer()
        // Statuses other than 0 and 7 are errors: the stored offer is dropped
        if (response.status != 0 && response.status != 7) {
            val editor = App.state.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), Context.MODE_PRIVATE).edit()
            editor.remove("offer")
            editor.commit()
            // This is thrown after the old offer has been removed, and the async block in
            // updateContact absorbs it.
            throw APIException(response.status)
        }
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
        val url = response.data?.url ?: ""
        val editor = App.state.context.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("offer", url)
        editor.commit()
    }
}
