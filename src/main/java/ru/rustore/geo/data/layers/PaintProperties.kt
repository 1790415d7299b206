/*
 * Sealed marker with no members; implementers must sit in the same package.
 */
package ru.rustore.geo.data.layers

sealed interface PaintProperties
