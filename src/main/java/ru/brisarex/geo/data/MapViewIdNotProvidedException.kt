/*
 * Signals that a component got no MapView id, and the text is carried in a wrapped cause.
 */
package ru.brisarex.geo.data

class MapViewIdNotProvidedException(componentName: String) :
    Exception(Throwable("$componentName: you must provide MapView id to component"))
