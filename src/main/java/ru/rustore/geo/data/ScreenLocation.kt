/*
 * Screen point in x and y; as a data class, points with equal coordinates compare equal.
 */
package ru.rustore.geo.data

data class ScreenLocation(val x: Double, val y: Double)
