/*
 * Refreshes the cached about-company text in the settings preferences, keyed by region and company
 * key. It reads the cached JSON, asks the server for the last update time, and fetches the text
 * only when the cache has no timestamp or the server's is newer. Any status other than 0 or 7
 * clears the cache entry and throws APIException. The entry is also cleared when the user has no
 * id and is not unregistered, or when the server returns an empty timestamp.
 */
package repository

import android.content.Context
import app.error.APIException
import app.prefs.DateUtils
import app.prefs.SessionStore
import com.google.gson.Gson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.info.AboutResponseData

internal class UpdateAboutCompanyInfoCoroutine(
	private val companyKey: String,
	private val infoWorker: InfoWorkerImpl
) {

	/**
	 * Returns the commit Boolean when the entry is cleared without an error, otherwise Unit.
	 */
	suspend operator fun invoke(): Any {
		val gson = Gson()
		val settingsKey = "about-company-" + SessionStore.SessionManager.region + "-" + companyKey

		val data = App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
			.getString(settingsKey, "")
		val fromCache = if (!data.isNullOrEmpty()) gson.fromJson(data, AboutResponseData::class.java) else AboutResponseData(null, null)

		if (!SessionStore.SessionManager.hasUserId() && !SessionStore.SessionManager.isUnregistered(false)) {
			return App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit().let {
					it.remove(settingsKey)
					it.commit()
				}
		}

		val responseUpdated = infoWorker.infoHelper.getAboutUpdated()

		if(responseUpdated.status != 0 && responseUpdated.status != 7) {
			App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit().let {
					it.remove(settingsKey)
					it.commit()
				}
			throw APIException(responseUpdated.status)
		}

		if (responseUpdated.data?.updated.isNullOrEmpty()) {
			return App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit().let {
					it.remove(settingsKey)
					it.commit()
				}
		}

		if (!fromCache.updated.isNullOrEmpty()) {
			val dateFromString: Date? =
				SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).let {
					try { it.parse(fromCache.updated!!) } catch (e: ParseException) { null }
				}
			// An unparsable date becomes -1. A cached -1 against a valid server time fetches
			// again, while -1 on both sides counts as up to date.
			val lastFromDb = dateFromString?.time ?: -1L

			val dateDbString: Date? =
				SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).let {
					try { it.parse(responseUpdated.data!!.updated!!) } catch (e: ParseException) { null }
				}
			val lastFromServer = dateDbString?.time ?: -1L

			if (lastFromDb >= lastFromServer) return Unit
		}

		val response = infoWorker.infoHelper.getAboutText()

		if(response.status != 0 && response.status != 7) {
			App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
				.edit().let {
					it.remove(settingsKey)
					it.commit()
				}
			throw APIException(response.status)
		}

		// An empty server text leaves the existing cache entry untouched.
		if (response.data?.text.isNullOrEmpty()) return Unit

		val json = gson.toJson(AboutResponseData(
			updated = responseUpdated.data!!.updated!!,
			text = response.data!!.text!!
		)).toString()

		App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
			.edit().let {
				it.putString(settingsKey, json)
				it.commit()
			}
		return Unit
	}

}
