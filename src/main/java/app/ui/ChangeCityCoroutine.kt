/*
 * Marks the map camera for moving, then has the view model reload the maps.
 */
package app.ui

class ChangeCityCoroutine(private val fragment: MapFragment) {
    operator fun invoke() {
        fragment.shouldMoveCamera = true
        fragment.viewModel.updateMaps()
    }
}
