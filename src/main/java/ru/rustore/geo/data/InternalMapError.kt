/*
 * A map error that carries the Throwable that caused it.
 */
package ru.rustore.geo.data

public class InternalMapError(
    public val throwable: Throwable
) : MapError()
