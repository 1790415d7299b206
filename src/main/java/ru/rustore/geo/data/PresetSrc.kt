/*
 * Image source naming a MarkerImage preset; as a plain class, its equality is by identity.
 */
package ru.rustore.geo.data

class PresetSrc(val image: MarkerImage) : ImageSrcValue
