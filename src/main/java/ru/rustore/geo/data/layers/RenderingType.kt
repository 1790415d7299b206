/*
 * Two kinds of rendering: filling areas or drawing lines.
 */
package ru.rustore.geo.data.layers

enum class RenderingType {
    Fill,
    Line,
}
