/*
 * Generic pair of a nullable new value of type T and an optional code string.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileFieldValueNewEmailItem<T> (
    val new: T?,
    val code: String? = null
)
