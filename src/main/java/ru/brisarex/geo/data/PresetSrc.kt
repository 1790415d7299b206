/*
 * Image source that picks one of the preset MarkerImage icons.
 */
package ru.brisarex.geo.data

class PresetSrc(val image: MarkerImage) : ImageSrcValue
