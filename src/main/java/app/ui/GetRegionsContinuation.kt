package app.ui

import ru.cyvezo.transport.fragment.LocationFragmentViewModel

/**
 * Suspends on the view model's loadRegions and returns its result, typed as Any?.
 */
internal suspend fun getRegionsContinuation(viewModel: LocationFragmentViewModel): Any? {
    return viewModel.loadRegions()
}
