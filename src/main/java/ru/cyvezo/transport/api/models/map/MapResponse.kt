/*
 * Holds an Int status and a map that defaults to null, so callers must check it before use.
 */
package ru.cyvezo.transport.api.models.map

data class MapResponse(
  val status: Int,
  val map: MapResponseItem? = null
)
