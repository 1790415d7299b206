/*
 * Preset marker icons, selected through PresetSrc.
 */
package ru.brisarex.geo.data

enum class MarkerImage {
    Info,
    Person,
    Photo,
    Pin,
    Star,
    Target,
    Warning
}
