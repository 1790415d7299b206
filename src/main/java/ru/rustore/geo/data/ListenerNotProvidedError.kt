/*
 * Map error with no data; every reference points to the same singleton instance.
 */
package ru.rustore.geo.data

public object ListenerNotProvidedError : MapError()
