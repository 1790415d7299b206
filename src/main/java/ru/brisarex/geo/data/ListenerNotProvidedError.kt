/*
 * Singleton map error with no data, so it is compared by identity.
 */
package ru.brisarex.geo.data

object ListenerNotProvidedError : MapError()
