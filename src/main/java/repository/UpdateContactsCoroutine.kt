/*
 * Fetches company contacts and stores them as JSON under the contacts-company key in the
 * preferences group for the session's region group, returning whether the commit succeeded.
 */
package repository

import android.content.Context
import app.error.APIException
import app.prefs.SessionStore
import com.google.gson.Gson
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.info.ContactsResponseData
import ru.cyvezo.transport.utils.SettingsKeys

internal class UpdateContactsCoroutine(
	private val infoWorker: InfoWorkerImpl) {

	suspend operator fun invoke(): Boolean {
		val response = infoWorker.infoHelper.getContacts()

		// Status 7 is treated like success; any other nonzero status clears the stored contacts
		// before throwing.
		if(response.status != 0 && response.status != 7) {
			App.state.context.getSharedPreferences(
				SettingsKeys.getRegionalSettingsGroupName(SessionStore.SessionManager.regionGroup),
				Context.MODE_PRIVATE
			).edit().let {
				it.remove("contacts-company")
				it.commit()
			}

			throw APIException(response.status)
		}

		val gson = Gson()
		// A null contact serializes to the text null, which is still written.
		val json = gson.toJson(response.data?.contact).toString()

		return App.state.context.getSharedPreferences(
			SettingsKeys.getRegionalSettingsGroupName(SessionStore.SessionManager.regionGroup),
			Context.MODE_PRIVATE
		).edit().let {
			it.putString("contacts-company", json)
			return it.commit()
		}
	}

}
