/*
 * Immutable pair of two non-null strings, a type and a url.
 */
package ru.cyvezo.transport.api.models.service

data class SocialContactItem(val type: String, val url: String)
