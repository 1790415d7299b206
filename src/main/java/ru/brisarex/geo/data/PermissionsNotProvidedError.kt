/*
 * Single shared error value for missing permissions, matched by identity.
 */
package ru.brisarex.geo.data

object PermissionsNotProvidedError : MapError()
