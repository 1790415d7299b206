/*
 * Lists three compass location modes as plain enum constants.
 */
package ru.brisarex.geo.data

enum class CompassLocationMode {
  FreeArrow,
  StableArrow,
  Paired,
}
