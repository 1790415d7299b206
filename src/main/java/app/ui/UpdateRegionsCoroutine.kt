package app.ui

import ru.cyvezo.transport.fragment.RegionMapViewModel

suspend fun RegionMapViewModel.updateRegions() {
    // Forwards to the view model's region fetch so callers can use it under this name.
    fetchRegions()
}
