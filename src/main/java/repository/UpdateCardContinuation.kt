/*
 * Clears the per-sector key and UID maps, then returns syncCard(index)'s result.
 */
package repository

internal suspend fun CipurseCardManager.updateCardContinuation(index: Int): Any? {
    keysBySector.clear()
    uidsBySector.clear()
    return syncCard(index)
}
