/*
 * Forwards region lookups straight to the list request, without any session check.
 */
package api.helpers

import regions.RegionsListRequest

class RegionsHelperImpl(
    private val regionsListRequest: RegionsListRequest
) : RegionsHelper {
    override suspend fun getRegions() = regionsListRequest.execute()
}
