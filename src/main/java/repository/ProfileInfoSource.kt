/*
 * Declares profile access: a suspending contact update plus plain getters and a phone normalizer.
 */
package repository

import ru.cyvezo.transport.api.models.info.ContactItem

interface ProfileInfoSource {
    public suspend fun updateContact(contact: String)
    public fun getUserName(): String
    public fun getContactInfo(): ContactItem?
    public fun normalizePhone(phone: String): String
    public fun getSupportEmail(): String?
}
