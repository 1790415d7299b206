package ru.rustore.geo.data

/**
 * Chooses whether the arrow follows device position, compass rotation, or both.
 */
public enum class CompassLocationMode {

    /**
     * compass arrow moves according to phones location
     */
    FreeArrow,

    /**
     * compass arrow animates itself according to compass rotation
     */
    StableArrow,

    /**
     * compass arrow moves with the device position and animates itself according to compass rotation
     */
    Paired
}
