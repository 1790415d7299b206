/*
 * Marker type that Layer accepts as paint, implemented by fill and line settings.
 */
package ru.brisarex.geo.data.layers

sealed interface PaintProperties
