/*
 * Declares suspending profile accessors. The getters for name, age, email and phone each return a
 * ProfileFieldResponseData typed to its field, String or Int. The setters for those fields, plus
 * gender and address, return only a StatusResponseData.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.StatusResponseData
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponseData

interface ProfileHelper {

    suspend fun getName(): ApiResponse<ProfileFieldResponseData<String>>
    suspend fun getAge(): ApiResponse<ProfileFieldResponseData<Int>>
    suspend fun getEmail(): ApiResponse<ProfileFieldResponseData<String>>
    suspend fun getPhone(): ApiResponse<ProfileFieldResponseData<String>>

    suspend fun setName(newName: String): ApiResponse<StatusResponseData>
    suspend fun setEmail(newEmail: String): ApiResponse<StatusResponseData>
    suspend fun setGender(newGender: Int): ApiResponse<StatusResponseData>
    /**
     * The address is set as a city and street pair in one call, not as separate fields.
     */
    suspend fun setAddress(newCity: String, newStreet: String): ApiResponse<StatusResponseData>
    suspend fun setAge(newAge: Int): ApiResponse<StatusResponseData>
    suspend fun setPhone(newPhone: String): ApiResponse<StatusResponseData>
}
