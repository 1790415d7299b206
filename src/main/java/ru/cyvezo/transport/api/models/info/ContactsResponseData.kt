/*
 * Holds contact details as a required, non-null ContactItem, unlike ContactsResponse.contact.
 */
package ru.cyvezo.transport.api.models.info

data class ContactsResponseData(
    val contact: ContactItem  // Контактная информация
)
