/*
 * Enumerates the four modes a map can be in.
 */
package ru.brisarex.geo.data

enum class MapMode { Initial, Free, FollowLocation, FollowBearingAndLocation }
