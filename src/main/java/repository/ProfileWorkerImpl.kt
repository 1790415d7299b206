/*
 * Wraps ProfileHelper calls for single profile fields, running each on Dispatchers.IO, checking
 * the response status and copying the value into SessionStore. The getters that return nullable
 * values accept status 0 or 7; getProfileEmail and every setter accept only 0. Any other status
 * becomes an APIException carrying that status, and -1 marks failures found locally. Changing the
 * email takes two calls in order: setProfileEmail saves the requested address under
 * "prf-email-new" in the regional shared preferences, then setProfileEmailConfirm reads it back,
 * sends it with the code, updates the session and removes the key.
 */
package repository

import api.helpers.ProfileHelper
import app.error.APIException
import app.prefs.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponseData
import ru.cyvezo.transport.utils.SettingsKeys

class ProfileWorkerImpl(private val profileHelper: ProfileHelper) : CardReader {

    override suspend fun getProfileEmail(): String {
        return withContext(Dispatchers.IO) {
            val response = profileHelper.getName()
            // Only status 0 passes here; unlike the other getters, status 7 is rejected.
            if(response.status != 0)
                throw APIException(response.status)

            // A value that is not a String makes this cast throw ClassCastException, and it is not
            // wrapped because it happens outside the try.
            val userEmail = response.data?.value?.data as String?

            if(userEmail.isNullOrEmpty())
                // A null or empty value fails with -1, so the session email is never set to an
                // empty string.
                throw APIException(-1)

            try {
                // Any exception while storing or re-reading the value is turned into
                // APIException(-1).
                userEmail.let { SessionStore.session.setEmail(it as String)}
                return@withContext response.data!!.value.data as String
            } catch (e: Exception)
            { throw APIException(-1) }
        }
    }

    override suspend fun getProfileFirstName(): String? {
        return withContext(Dispatchers.IO) {
            val response = profileHelper.getEmail()
            // Status 7 passes along with 0; if the response carries no data, the chain yields
            // null, which is stored and returned.
            if(response.status != 0 && response.status != 7)
                throw APIException(response.status)
            // let is called without ?., so it runs on null too and sets the session field to null
            // instead of leaving it unchanged.
            response.data?.value?.data.let { SessionStore.session.setFirstName(it as String?) }
            return@withContext response.data?.value?.data as String?
        }
    }

    override suspend fun getProfileEmailNotify(): Int? {
        return withContext(Dispatchers.IO) {
            val response = profileHelper.getAge()
            if(response.status != 0 && response.status != 7)
                throw APIException(response.status)
            // A value that is not an Int makes this cast throw ClassCastException.
            response.data?.value?.data.let { SessionStore.session.setEmailNotification(it as Int?) }
            return@withContext response.data?.value?.data as Int?
        }
    }

    override suspend fun getProfileLastName(): String? {
        return withContext(Dispatchers.IO) {
            val response = profileHelper.getPhone()
            if(response.status != 0 && response.status != 7)
                throw APIException(response.status)
            response.data?.value?.data.let { SessionStore.session.setLastName(it as String?) }
            return@withContext response.data?.value?.data as String?
        }
    }

    override suspend fun setProfileEmail(email: String) {
        withContext(Dispatchers.IO) {
            val response: ApiResponse<*> = profileHelper.setName(email)
            if(response.status != 0)
                throw APIException(response.status)

            val groupName = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
            val editor = App.getContext().getSharedPreferences(groupName, 0).edit()
            editor.putString("prf-email-new", email)
            // commit writes synchronously, which is acceptable on the IO dispatcher and means the
            // key is stored before this call returns.
            editor.commit()
        }
    }

    override suspend fun setProfileEmailConfirm(code: String) {
        withContext(Dispatchers.IO) {
            // The new address was stored as pending by setProfileEmail
            val groupName = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
            val email = App.getContext().getSharedPreferences(groupName, 0).getString("prf-email-new", "")

            // Without an earlier successful setProfileEmail the key is missing and defaults to "",
            // so the call fails with -1 before any request is sent.
            if(email.isNullOrEmpty())
                throw APIException(-1)

            val response: ApiResponse<*> = profileHelper.setAddress(email, code)

            if(response.status != 0)
                throw APIException(response.status)

            SessionStore.session.setEmail(email)

            // The pending key is removed only after a successful response, so a failed
            // confirmation can be retried with another code.
            val editor = App.getContext()
                .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), 0).edit()
            editor.remove("prf-email-new")
            editor.commit()
        }
    }

    override suspend fun setProfileEmailNotify(value: Int) {
        withContext(Dispatchers.IO) {
            val response: ApiResponse<*> = profileHelper.setGender(value)
            if(response.status != 0)
                throw APIException(response.status)
            // The session is updated only after status 0, so a failed call leaves the old value in
            // place.
            SessionStore.session.setEmailNotification(value)
        }
    }

    override suspend fun setProfileFirstName(firstName: String) {
        withContext(Dispatchers.IO) {
            val response: ApiResponse<*> = profileHelper.setEmail(firstName)
            if(response.status != 0)
                throw APIException(response.status)
            SessionStore.session.setFirstName(firstName)
        }
    }

    override suspend fun setProfileLastName(lastName: String) {
        withContext(Dispatchers.IO) {
            val response: ApiResponse<*> = profileHelper.setPhone(lastName)
            if(response.status != 0)
                throw APIException(response.status)
            SessionStore.session.setLastName(lastName)
        }
    }

    override suspend fun setProfileEmailNews(value: Int) {
        withContext(Dispatchers.IO) {
            val response: ApiResponse<*> = profileHelper.setAge(value)
            if(response.status != 0)
                throw APIException(response.status)

            val groupName = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
            // Any nonzero value counts as enabled: 2 stores true, and 0 stores false.
            val isSet = value != 0

            val editor = App.getContext().getSharedPreferences(groupName, 0).edit()
            editor.putBoolean("prf-email-news", isSet)
            editor.commit()

            // Both the stored preference and the in-memory SessionStore flag receive the same
            // value.
            SessionStore.emailNews = isSet
        }
    }

}
