package app.ui

/**
 * Stage of the service point map and of its list: loading until the data is in, then success.
 */
enum class MapState {
    Loading,
    Success
}
