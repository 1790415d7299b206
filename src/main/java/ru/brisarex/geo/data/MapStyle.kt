/*
 * Names map styles by a string, with four fixed styles and Custom for any other name.
 */
package ru.brisarex.geo.data

sealed class MapStyle(val styleName: String) {
    object Main : MapStyle("main")
    object Light : MapStyle("light")
    object Dark : MapStyle("dark")
    object Mapsme : MapStyle("mapsme")
    /**
     * Custom is a plain class, so two instances with one name are still unequal.
     */
    class Custom(styleName: String) : MapStyle(styleName)
}
