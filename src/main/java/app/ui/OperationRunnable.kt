/*
 * Deferred task for the card balance screen, with two behaviours chosen by constructor argument
 * order. Fragment first shows the complete-operation sheet for the given sector index; index first
 * dismisses that sheet when the index matches the current page's sector.
 */
package app.ui

import app.prefs.Logging
import ru.cyvezo.transport.api.models.card.SectorOperationInfo

class OperationRunnable : Runnable {

    /**
     * It is 0 from the fragment-first constructor and 1 from the index-first one; run treats any
     * value but 0 as dismiss.
     */
    private val mode: Int
    private val fragment: CardBalanceFragment
    private val operationIndex: Int?

    constructor(fragment: CardBalanceFragment, operationIndex: Int?) {
        this.mode = 0
        this.fragment = fragment
        this.operationIndex = operationIndex
    }

    constructor(operationIndex: Int?, cardBalanceFragment: CardBalanceFragment) {
        this.mode = 1
        this.operationIndex = operationIndex
        this.fragment = cardBalanceFragment
    }

    override fun run() {
        when (mode) {
            0 -> {
                try {
                    Logging.log("BALANCE_DIALOG", "SHOW_FROM_CREATE", false)
                    // A null index, a sector without an entry or a null status skips the sheet;
                    // any exception is swallowed.
                    operationIndex?.let { index ->
                        val info: SectorOperationInfo? = fragment.sharedViewModel.sectorInfos[index]
                        val status = info?.operationStatus
                        // Operation id and type are read again with !!; if the entry vanished in
                        // the meantime, that throw ends up in the catch.
                        fragment.showCompleteOperation(
                            index,
                            status ?: return@let,
                            fragment.sharedViewModel.sectorInfos[index]!!.operationId,
                            fragment.sharedViewModel.sectorInfos[index]!!.operationType
                        )
                    }
                } catch (_: Exception) {
                }
            }
            else -> {
                val sector = fragment.sectorResults[fragment.currentPage].state.sector
                // A null index compares as false here, so nothing is dismissed.
                if (operationIndex?.equals(sector) == true) {
                    try {
                        fragment.completeOperationSheet?.dismiss()
                    } catch (_: Exception) { }
                }
            }
        }
    }
}
