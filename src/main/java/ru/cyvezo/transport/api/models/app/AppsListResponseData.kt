/*
 * Wraps a non-null list of AppItem records.
 */
package ru.cyvezo.transport.api.models.app

data class AppsListResponseData(
    val apps: List<AppItem>
)
