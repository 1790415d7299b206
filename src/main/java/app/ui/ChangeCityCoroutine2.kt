/*
 * Marks a camera move as pending, then asks for the maps to reload.
 */
package app.ui

fun OpenMapFragment.changeCity() {
    this.cameraPending = true
    this.mapViewModel.updateMaps()
}
