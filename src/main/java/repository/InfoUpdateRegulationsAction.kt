/*
 * Loads the regulations document link through infoHelper and writes it under "documents" in the
 * current region's preferences, or removes that key and throws APIException for any other status.
 */
package repository

import android.content.Context
import app.error.APIException
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.info.RegulationsResponseData
import ru.cyvezo.transport.utils.SettingsKeys

class InfoUpdateRegulationsAction(private val repository: InfoWorkerImpl) {

    suspend operator fun invoke(): Boolean {
        val apiResponse = repository.infoHelper.getRegulations()
        val status = apiResponse.status

        // Only statuses 0 and 7 write the link; every other status falls through to removal.
        if (status == 0 || status == 7) {
            val cacheDbKey = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
            // Null data stores an empty string instead of removing the key, and the function
            // returns commit()'s result, so false reports a failed preference write rather than a
            // failed request.
            val regionData = apiResponse.data as RegulationsResponseData?
            return App.Companion.context.getSharedPreferences(cacheDbKey, Context.MODE_PRIVATE)
                .edit()
                .putString("documents", regionData?.url ?: "")
                .commit()
        }

        // Drop the stored documents link when the request fails
        val cacheDbKey = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
        App.Companion.context.getSharedPreferences(cacheDbKey, Context.MODE_PRIVATE)
            .edit().remove("documents").commit()
        throw APIException(status)
    }
}
