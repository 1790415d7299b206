/*
 * Map modes; ordinals follow declaration order, so Initial is zero.
 */
package ru.rustore.geo.data

enum class MapMode {
    Initial,
    Free,
    FollowLocation,
    FollowBearingAndLocation
}
