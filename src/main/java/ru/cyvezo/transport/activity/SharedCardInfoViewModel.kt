/*
 * Holds the state of the card currently shown across screens: check results per sector, favorite
 * name and color, the trip list and a created operation's status. applyCheckResults sets the card
 * number and then derives favorite info from it. checkCreatedOperationStatus reads
 * createdOperation and posts to operation. reset returns every field to its empty state, and this
 * model does not reset any of them on its own.
 */
package ru.cyvezo.transport.activity

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.prefs.Logging
import repository.CardOperationsApi
import repository.CardWorker
import ru.cyvezo.transport.R
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.trip.TripItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import app.ui2.checkSyncCache

class SharedCardInfoViewModel(val cityExport: WorkerProvider) : ViewModel() {
    var cardRequest: CardOperationsApi? = null

    var callback: CardWorker? = null
        set(value) {
            // Both flags follow only whether a worker is set; assigning null clears them.
            isLinked = value != null
            isAttached = value != null
            field = value
        }
    var isLinked: Boolean = false
    var isAttached: Boolean = false
    var isFavorite: Boolean = false
    var cardColor: Int = 0

    var checkResults: HashMap<Int, CardCheckResult> = HashMap()
    var sectorInfos: HashMap<Int, SectorOperationInfo> = HashMap()

    var lastCardId: Int? = null
    var operationItem: CardOperationItem? = null
    var sectorId: Int? = null

    var isLoading: Boolean = false
    var isRefreshing: Boolean = false

    var createdOperation: CardCreatedOperation? = null

    val operation: MutableLiveData<OperationItem?> = MutableLiveData()

    val trips: MutableLiveData<List<TripItem>> = MutableLiveData(emptyList())

    val loading: MutableLiveData<Boolean?> = MutableLiveData(false)

    var sectorFlags: HashMap<Int, Boolean> = HashMap()

    private var virtualId: String = ""
    var cardName: String = ""
    var cardNumber: String = ""

    fun checkCreatedOperationStatus() {
        viewModelScope.launch {
            try {
                // If createdOperation is null, !! throws NullPointerException; that case and any
                // request failure post null to operation.
                val apiResponse = cityExport.getNotificationWorker().getOperation(createdOperation!!.id)

                operation.setValue(apiResponse)
            } catch (e: Exception) {
                operation.setValue(null)
            }
        }
    }

    fun reset() {
        Logging.logger.log("CLEAR", "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", false)
        cardRequest = null
        callback = null
        checkResults.clear()
        cardNumber = ""
        cardName = ""
        cardColor = 0
        isFavorite = false
        lastCardId = null
        operationItem = null
        sectorId = null
        createdOperation = null
        operation.setValue(null)
        trips.setValue(emptyList())
        loading.setValue(false)
        // sectorFlags gets a fresh map rather than being cleared, so any holder of the old map
        // keeps its entries.
        sectorFlags = HashMap()
        sectorInfos.clear()
        isLinked = false
        isAttached = false
        isLoading = false
        isRefreshing = false
        virtualId = ""
    }

    fun getVirtualId(): String {
        Logging.logger.log("GET VID", "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", false)
        return virtualId
    }

    fun applyCheckResults(info: HashMap<Int, CardCheckResult>, favoriteCards: List<FavoriteCardItem>) {
        checkResults = info
        // The number comes from whichever entry the map yields first; an empty map makes first()
        // throw NoSuchElementException.
        cardNumber = info[info.keys.first()]!!.state.number

        // The cache check runs asynchronously, while favorite info is updated right away from the
        // new number.
        viewModelScope.launch { checkSyncCache() }

        updateFavoriteInfo(favoriteCards)
    }

    fun setVirtualId(virtualId: String) {
        Logging.logger.log("SET VID", "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000", false)
        this.virtualId = virtualId
    }

    fun updateFavoriteInfo(favoriteCards: List<FavoriteCardItem>) {
        // Defaults are set first, so a missing number, an empty list or no match leaves the card
        // as non-favorite with no name and color 0.
        cardName = ""
        cardColor = 0
        isFavorite = false

        if (cardNumber.length > 0 && favoriteCards.isNotEmpty()) {
            val card = favoriteCards.find { it.number == cardNumber }
            isFavorite = card != null
            cardName = card?.name ?: ""

            try {
                if (cardName.length > 20) {
                    // A 25-character name is cut to its first 20 characters.
                    cardName = cardName.take(20)
                }
            } catch (_: Exception) { }

            cardColor = card?.color ?: 0
        }
    }

    fun applyVisualInfo(visualInfo: VirtualCardVisualInfo, context: Context) {
        cardName = ""
        cardColor = 0

        Logging.logger.log("CARD_VISUAL", "NAME = $cardName | COLOR = $cardColor", false)

        try {
            cardName = visualInfo.name ?: ""
            cardColor = visualInfo.color

            if (cardName.isEmpty()) {
                // A null or empty name falls back to the virtual-card title string.
                cardName = context.getString(R.string.appBarTitleVirtualCard)
            }
        } catch (_: Exception) { }

        Logging.logger.log("CARD_VISUAL", "NAME = $cardName | COLOR = $cardColor", false)
    }
}
