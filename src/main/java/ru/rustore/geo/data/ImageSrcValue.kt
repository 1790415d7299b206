/*
 * Sealed marker for image sources; implementers must share this package and module.
 */
package ru.rustore.geo.data

public sealed interface ImageSrcValue
