/*
 * Named map styles; Custom is a plain class, so two Customs with equal styleName are unequal.
 */
package ru.rustore.geo.data

sealed class MapStyle(
    val styleName: String,
) {
    object Main : MapStyle("main")
    object Dark : MapStyle("dark")
    object Light : MapStyle("light")
    object Mapsme : MapStyle("mapsme")
    class Custom(styleName: String) : MapStyle(styleName)
}
