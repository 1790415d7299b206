/*
 * Immutable service entry: a name, an integer icon and an optional url.
 */
package ru.cyvezo.transport.api.models.service

data class ServiceItem(
    val name: String,
    val icon: Int,
    val url: String?
)
