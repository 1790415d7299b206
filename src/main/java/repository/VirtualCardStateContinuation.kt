package repository

import ru.cyvezo.transport.api.models.card.CardState

/**
 * VirtualCipurseCardManager.getCardState: the states of the configured sectors of a virtual card,
 * loaded together by VirtualCardStatesLoader with the card's key, its MF data and its profile data.
 */
suspend fun VirtualCipurseCardManager.getCardState(
    key: ByteArray,
    file0x3F00: ByteArray,
    data: ByteArray
): Map<Int, CardState> = VirtualCardStatesLoader(this, key, file0x3F00, data).load()
