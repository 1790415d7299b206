/*
 * Sealed root of all map errors, so a when over its subclasses can be exhaustive.
 */
package ru.rustore.geo.data

sealed class MapError
