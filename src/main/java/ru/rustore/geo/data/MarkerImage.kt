/*
 * Built-in marker images, used as an ImageSrcValue through PresetSrc.
 */
package ru.rustore.geo.data

enum class MarkerImage {
    Info,
    Person,
    Photo,
    Pin,
    Star,
    Target,
    Warning
}
