/*
 * Generic wrapper holding one non-null ProfileFieldValue whose data has type T.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileFieldResponseData<T> (
    val value: ProfileFieldValue<T>
)
