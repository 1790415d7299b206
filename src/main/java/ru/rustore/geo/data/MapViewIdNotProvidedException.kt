/*
 * The Throwable is passed as the cause, so getMessage returns that cause's toString, prefixed by
 * its class name.
 */
package ru.rustore.geo.data

class MapViewIdNotProvidedException(componentName: String) : Exception(
    Throwable("$componentName: you must provide MapView id to component")
)
