package api.helpers

import app.profile.request.FieldRequest
import app.profile.request.FieldUpdateRequest
import app.prefs.SessionStore
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponseData
import ru.cyvezo.transport.api.models.profile.ProfileFields

/**
 * Every profile read or write here runs the same sequence. It first ensures a session, then runs
 * the request. If the request returns status 6 while SessionStore has a user id, it calls login
 * and runs the same request exactly once more. String and Int fields each have their own read
 * request and update request.
 */
class ProfileHelperImpl(
    private val sessionHelper: SessionHelper,
    private val profileStringFieldRequest: FieldRequest<String>,
    private val profileIntFieldRequest: FieldRequest<Int>,
    private val profileStringFieldUpdateRequest: FieldUpdateRequest<String>,
    private val profileIntFieldUpdateRequest: FieldUpdateRequest<Int>
) : ProfileHelper {

    /**
     * Each one-line member below passes one ProfileFields key to a private helper, and that key
     * alone decides which server field is read or written, so check the key itself when changing
     * these mappings.
     */
    override suspend fun getAge(): ApiResponse<ProfileFieldResponseData<Int>> =
        getIntField(ProfileFields.EMAIL_NOTIFY)

    override suspend fun setAge(age: Int): ApiResponse<StatusResponseData> =
        setIntField(age, ProfileFields.EMAIL_NEWS)

    override suspend fun getName(): ApiResponse<ProfileFieldResponseData<String>> =
        getStringField(ProfileFields.EMAIL_ADDRESS)

    override suspend fun getEmail(): ApiResponse<ProfileFieldResponseData<String>> =
        getStringField(ProfileFields.NAME_FIRST)

    override suspend fun setName(name: String): ApiResponse<StatusResponseData> =
        setStringField(ProfileFields.EMAIL_ADDRESS, name)

    override suspend fun setGender(gender: Int): ApiResponse<StatusResponseData> =
        setIntField(gender, ProfileFields.EMAIL_NOTIFY)

    override suspend fun setEmail(email: String): ApiResponse<StatusResponseData> =
        setStringField(ProfileFields.NAME_FIRST, email)

    override suspend fun setPhone(phone: String): ApiResponse<StatusResponseData> =
        setStringField(ProfileFields.NAME_LAST, phone)

    override suspend fun getPhone(): ApiResponse<ProfileFieldResponseData<String>> =
        getStringField(ProfileFields.NAME_LAST)

    /**
     * The email parameter is the value written, and it always goes to EMAIL_ADDRESS. Unlike
     * setStringField, which passes null as the third argument, this passes password there on both
     * attempts.
     */
    override suspend fun setAddress(email: String, password: String): ApiResponse<StatusResponseData> {
        val sessionStatus = sessionHelper.ensureSession(true)
        // Only status 0 from ensureSession(true) lets the request run; any other status is wrapped
        // by ApiResponse.result and returned without calling the update request.
        if (sessionStatus.status != 0) {
            return ApiResponse.result(sessionStatus.status)
        }
        val response = profileStringFieldUpdateRequest.execute(ProfileFields.EMAIL_ADDRESS, email, password)
        // Status 6 with a known user: log in again and repeat the request
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }
        val authStatus = sessionHelper.login()
        // If the fresh login fails, its own status is returned instead of the original 6, so the
        // caller sees the login error.
        if (authStatus.status != 0) {
            return ApiResponse.result(authStatus.status)
        }
        // Repeats the request once after the fresh login.
        return profileStringFieldUpdateRequest.execute(ProfileFields.EMAIL_ADDRESS, email, password)
    }

    /**
     * For example, if the first execute returns status 6 with a stored user id and login returns
     * 0, the second execute's response is returned whatever its status, even another 6, because
     * there is no third attempt.
     */
    private suspend fun getIntField(field: String): ApiResponse<ProfileFieldResponseData<Int>> {
        val sessionStatus = sessionHelper.ensureSession(true)
        if (sessionStatus.status != 0) {
            return ApiResponse.result(sessionStatus.status)
        }
        val response = profileIntFieldRequest.execute(field)
        // Without a stored user id, a status 6 is handed back unchanged, because login is never
        // attempted in that case.
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }
        val authStatus = sessionHelper.login()
        if (authStatus.status != 0) {
            return ApiResponse.result(authStatus.status)
        }
        return profileIntFieldRequest.execute(field)
    }

    /**
     * This mirrors getIntField step for step, using profileStringFieldRequest for String values.
     */
    private suspend fun getStringField(field: String): ApiResponse<ProfileFieldResponseData<String>> {
        val sessionStatus = sessionHelper.ensureSession(true)
        if (sessionStatus.status != 0) {
            return ApiResponse.result(sessionStatus.status)
        }
        val response = profileStringFieldRequest.execute(field)
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }
        val authStatus = sessionHelper.login()
        if (authStatus.status != 0) {
            return ApiResponse.result(authStatus.status)
        }
        return profileStringFieldRequest.execute(field)
    }

    /**
     * The value comes before the field here, while setStringField takes the field first, so
     * callers must keep each order. The third update argument is null on both attempts.
     */
    private suspend fun setIntField(value: Int, field: String): ApiResponse<StatusResponseData> {
        val sessionStatus = sessionHelper.ensureSession(true)
        if (sessionStatus.status != 0) {
            return ApiResponse.result(sessionStatus.status)
        }
        val response = profileIntFieldUpdateRequest.execute(field, value, null)
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }
        val authStatus = sessionHelper.login()
        if (authStatus.status != 0) {
            return ApiResponse.result(authStatus.status)
        }
        return profileIntFieldUpdateRequest.execute(field, value, null)
    }

    /**
     * Both execute calls get identical arguments, so the retry after login writes the same value
     * to the same field.
     */
    private suspend fun setStringField(field: String, value: String): ApiResponse<StatusResponseData> {
        val sessionStatus = sessionHelper.ensureSession(true)
        if (sessionStatus.status != 0) {
            return ApiResponse.result(sessionStatus.status)
        }
        val response = profileStringFieldUpdateRequest.execute(field, value, null)
        if (!SessionStore.hasUserId() || response.status != 6) {
            return response
        }
        val authStatus = sessionHelper.login()
        if (authStatus.status != 0) {
            return ApiResponse.result(authStatus.status)
        }
        return profileStringFieldUpdateRequest.execute(field, value, null)
    }
}
