/*
 * Forwards the id of a tapped city list item to the signup city screen's region map model.
 */
package app.ui

import ru.cyvezo.transport.api.models.map.MapListItem

class CitySelectListener(
    val regionMapFragment: SignupCityFragment
) : Function1<MapListItem, Unit> {
    override fun invoke(city: MapListItem) {
        regionMapFragment.regionMapModel.selectCity(city.id)
    }
}
