/*
 * Declares the suspending operations on a card: creating it and reading its per-key states and
 * options. It also exposes a virtual card manager and reads a card out of an Android Intent.
 */
package repository

import android.content.Intent
import java.util.HashMap
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.models.card.CardState

interface CardRepository {
    suspend fun createCard(cardId: String, type: Int, profile: Int, level: Int, status: Int, flags: Int, nfc_count: Int, pin: String?): CardCreatedOperation
    /**
     * Both maps are keyed by Int, and a key may map to null.
     */
    suspend fun getCardStates(cardId: String): HashMap<Int, CardState?>
    suspend fun getCardOptions(cardId: String): HashMap<Int, CardOptions?>
    fun getCardManager(): VirtualCipurseCardManager
    /**
     * Throws APIException(-20) when the intent holds no readable card.
     */
    suspend fun parseCardFromIntent(intent: Intent): CardOperationsApi
}
