/*
 * Clears the manager's held sector images, then asks it to update one sector.
 */
package repository

class UpdateCardContinuation2(
    private val manager: MifareCardManager,
    private val sector: Int
) {
    suspend fun run(): Any? {
        manager.getSectorImages().clear()
        return manager.updateMifareCard(sector)
    }
}
