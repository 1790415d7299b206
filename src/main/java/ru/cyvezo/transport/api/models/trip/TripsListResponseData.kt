/*
 * Wraps a required list of TripItem records, which may still be empty.
 */
package ru.cyvezo.transport.api.models.trip

data class TripsListResponseData(
    val trips: List<TripItem>,
)
