/*
 * Fetches the region list for the app language from the view model's city export map. It stores
 * the list in the shared reference, then publishes it through the view model's regions LiveData.
 * Any exception is swallowed.
 */
package app.ui

import app.util.AppHelpers
import androidx.lifecycle.MutableLiveData
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.fragment.RegionMapViewModel

class RegionsListLoader(
        private val regions: Ref.ObjectRef<List<RegionItem>>,
        private val viewModel: RegionMapViewModel
) {
    suspend fun load () {
        try {
            regions.element = viewModel
                .cityExport
                .getMap()
                .getRegions(AppHelpers.appLanguage())
            (viewModel.regions as MutableLiveData<List<RegionItem>>)
                .setValue(regions.element)
        }
        catch (_: Exception) { }
    }
}
