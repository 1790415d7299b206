package ru.cyvezo.transport

/**
 * Card sectors that never show the "operation unavailable" warnings on the balance page
 * (BalanceAdapter). The tree names no such sector, so the set is empty: every sector gets the
 * warnings.
 */
object SectorConstants {
    val noWarningSectors: Set<Int> = emptySet()
}
