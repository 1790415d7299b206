package app.ui

import ru.cyvezo.transport.fragment.RegionMapViewModel

suspend fun RegionMapViewModel.updateRegions() {
    // Forwards to the static helper so callers can use it as a member call.
    RegionMapViewModel.updateRegions(this)
}
