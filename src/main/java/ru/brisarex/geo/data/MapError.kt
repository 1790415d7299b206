/*
 * Sealed base for map errors such as PermissionsNotProvidedError and WebError.
 */
package ru.brisarex.geo.data

sealed class MapError
