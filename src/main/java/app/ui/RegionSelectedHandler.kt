/*
 * Region-pick callback that shows the region's name on the host and stores its id as
 * selectedIndex.
 */
package app.ui

import ru.cyvezo.transport.api.models.info.RegionItem

class RegionSelectedHandler(val host: SignupRegionFragment) : Function1<RegionItem, Unit> {
    override fun invoke(region: RegionItem) {
        host.currentName.text = region.name
        host.selectedIndex = region.id
    }
}
