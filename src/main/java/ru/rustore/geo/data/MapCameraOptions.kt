package ru.rustore.geo.data

/**
 * @param bearing Camera bearing in degrees
 * @param zoom Zoom value
 * @param curve Camera animation curve type. Default value is [CameraCurve.Standard]
 * @param paddingTop Top side padding in pixels
 * @param paddingBottom Bottom side padding in pixels
 * @param paddingStart Start side padding in pixels
 * @param paddingEnd End side padding in pixels
 */
public data class MapCameraOptions(
    val bearing: Float? = null,
    val zoom: Float? = null,
    val curve: CameraCurve = CameraCurve.Standard(),
    val paddingTop: Float? = null,
    val paddingBottom: Float? = null,
    val paddingStart: Float? = null,
    val paddingEnd: Float? = null,
)
