/*
 * String identifiers for five profile fields: first name, last name, email address, email notify
 * and email news.
 */
package ru.cyvezo.transport.api.models.profile

object ProfileFields {
    val NAME_FIRST = "name-first"
    val NAME_LAST = "name-last"
    val EMAIL_ADDRESS = "email-address"
    val EMAIL_NOTIFY = "email-notify"
    val EMAIL_NEWS = "email-news"
}
