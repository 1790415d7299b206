/*
 * Resolves a chosen map list item with current features and app language, then stores the result
 * as the view model's selection, city id and name.
 */
package app.ui

import app.util.AppHelpers
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.MapFragmentViewModel

suspend fun MapInfoCoroutine(item: MapListItem?, model: MapFragmentViewModel)
{
    // A null item leaves all three values untouched.
    if (item == null)
        return

    val mapItem = model.cityExport.map.getMapItemWithFeatures(item, model.features.value.orEmpty(), AppHelpers.appLanguage())
    model.selectedMapItem.setValue(mapItem)
    model.selectedCityId.setValue(mapItem.id)
    model.cityName.setValue(mapItem.name)
}
