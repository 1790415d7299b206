/*
 * Singleton MapError with no data, so an is-check or identity check identifies it.
 */
package ru.rustore.geo.data

object PermissionsNotProvidedError : MapError()
