/*
 * Declares the virtual-card operations as suspend functions, so callers run them from a coroutine.
 * The issue, restore and create calls return an operation result. The list and profile calls
 * return collections, checkCardStatus returns a number and getCardIssueUrl may return null. The
 * check, sync, update and reload calls return nothing.
 */
package repository

import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.virtualcard.CardProfile

/**
 * Virtual card operations: issue, restore, status and profile checks, sync and purchase.
 */
interface CardWorker {
    suspend fun checkLocalUserCards()
    suspend fun checkLocalUserCardsLight()
    suspend fun checkCardStatus(cardId: String): Int
    suspend fun checkCardState(number: String)
    /**
     * profileId may be null only when restoring; issuing needs both a profile and a colour id.
     */
    suspend fun restoreCard(number: String, profileId: Int?): CardIssueOperation
    suspend fun issueCard(cardId: Int, profileId: Int, colorId: Int): CardIssueOperation
    suspend fun getCardIssueUrl(cardId: Int, profileId: Int, number: String): String?
    suspend fun getAvailableCardProfiles(): List<CardProfile>
    /**
     * Here the card id is a String, while issueCard takes an Int.
     */
    suspend fun createCard(
        cardId: String,
        profileId: Int,
        colorId: Int,
        publicKey1Id: Int,
        publicKey2Id: Int,
        purchaseType: Int,
        cardOwnerId: Int,
        presentId: String?
    ): CardCreatedOperation
    suspend fun updateAllCardProfiles()
    suspend fun reloadAllCardProfiles()
    suspend fun updateCardProfilesInfo(colors: List<Int>)
    suspend fun syncCards(cardIds: List<String>)
    suspend fun getCardList(): List<CardListItem>
    suspend fun getPresentCardProfiles(): List<CardProfile>
}
