/*
 * Supplies global default flags; isEnabled and isVisible both return false.
 */
package ru.brisarex.geo.mapssdk

/**
 * Глобальные дефолтные конфиги
 */
class MapConfigDefaults {
    companion object {
        fun isEnabled(): Boolean = false

        fun isVisible(): Boolean = false
    }
}
