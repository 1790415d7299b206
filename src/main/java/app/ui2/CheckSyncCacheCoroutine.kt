/*
 * Builds a map from each configured card sector to the Boolean that callApi returns for that
 * sector and cardNumber, then stores it in sectorFlags.
 */
package app.ui2

import app.prefs.FeatureFlags
import ru.cyvezo.transport.activity.SharedCardInfoViewModel

suspend fun SharedCardInfoViewModel.checkSyncCache() {
    val map = HashMap<Int, Boolean>()

    val features = FeatureFlags.getCardSectors()
    features.forEach {
        map[it.sector] = try {
            cityExport.nfcReader.callApi(it.sector, cardNumber) as Boolean
        } catch (_: Exception) {
            false
        }
    }

    sectorFlags = map
}
