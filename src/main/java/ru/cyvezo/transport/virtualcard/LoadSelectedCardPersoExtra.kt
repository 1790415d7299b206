package ru.cyvezo.transport.virtualcard

import kotlin.jvm.internal.Ref

internal suspend fun loadSelectedCardPersoExtra(
    cardInfoDetails: Ref.ObjectRef<PCardInfoDetail?>,
    self: VirtualCipurseCardWorkerImpl,
    selectedCardId: String?
) {
    try {
        cardInfoDetails.element = self.getPCardInfoDetail(selectedCardId!!)
    } catch (e: Exception) {
        // on failure the details stay as they were
    }
}
