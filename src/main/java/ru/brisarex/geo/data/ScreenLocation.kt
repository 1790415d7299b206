/*
 * Screen point as x and y doubles, compared by value.
 */
package ru.brisarex.geo.data

data class ScreenLocation(val x: Double, val y: Double)
