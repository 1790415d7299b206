package repository

/**
 * The profile fields on the server (ProfileWorkerImpl). Every operation suspends, so callers must
 * be in a coroutine.
 */
interface CardReader {
    suspend fun getProfileEmailNotify(): Int?
    suspend fun setProfileEmailNotify(value: Int)
    suspend fun getProfileEmail(): String
    suspend fun getProfileFirstName(): String?
    suspend fun setProfileEmail(email: String)
    suspend fun setProfileEmailNews(value: Int)
    suspend fun setProfileFirstName(firstName: String)
    suspend fun setProfileLastName(lastName: String)
    /**
     * Nullable, unlike getProfileEmail, so callers must handle a missing name.
     */
    suspend fun getProfileLastName(): String?
    suspend fun setProfileEmailConfirm(code: String)
}
