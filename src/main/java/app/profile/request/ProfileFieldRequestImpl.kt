/*
 * Reads one profile field: it signs region plus field name, calls the API with CryptoUtils' cached
 * value, then Base64-decodes, decrypts and parses the returned value as JSON. The Gson type is
 * picked by field name, so T is not checked against what is parsed. Every outcome becomes an
 * ApiResponse holding a status code.
 */
package app.profile.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.decodeBase64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponseData
import ru.cyvezo.transport.api.models.profile.ProfileFieldValue
import ru.cyvezo.transport.api.models.profile.ProfileFields

internal class ProfileFieldRequestImpl<T>(
    private val apiService: ApiService,
) : FieldRequest<T> {

    override suspend fun execute(fieldName: String): ApiResponse<ProfileFieldResponseData<T>> {
        // The signed string is the region followed by the field name, with no separator.
        val hash = StringBuilder().apply {
            append(SessionStore.region).append(fieldName)
        }.toString().let(::getSignature)

        val response = apiService.getProfileField(
            SessionStore.region,
            fieldName,
            CryptoUtils.cachedValue!!,
            hash
        )
        return if (response.isSuccessful) {
            val body = response.body()!!
            // Only body status 0 is decrypted; other statuses pass through unchanged.
            if (body.status == 0) {
                try {
                    ApiResponse.result(
                        body.status,
                        ProfileFieldResponseData(
                            Gson().fromJson<ProfileFieldValue<T>>(
                                CryptoUtils.helper.decrypt(body.value!!.decodeBase64())
                                    .toString(Charsets.UTF_8),
                                when (fieldName) {
                                    // Email news and notify fields parse as nullable Int, and all
                                    // other fields as nullable String.
                                    ProfileFields.EMAIL_NEWS,
                                    ProfileFields.EMAIL_NOTIFY -> ProfileFieldIntegerTypeToken().type
                                    else -> ProfileFieldStringTypeToken().type
                                }
                            )
                        )
                    )
                } catch (ex: Exception) {
                    // Failures while decoding, decrypting or parsing, including a null value, are
                    // reported as status -1.
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(body.status)
            }
        } else {
            // On HTTP failure, the HTTP status code is returned.
            ApiResponse.result(response.code())
        }
    }

    private class ProfileFieldIntegerTypeToken : TypeToken<ProfileFieldValue<Int?>>()

    private class ProfileFieldStringTypeToken : TypeToken<ProfileFieldValue<String?>>()
}
