package ru.cyvezo.transport.fragment

import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.error.APIException
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.ui.CardProcessingCoroutine
import app.ui.CardProfilesUpdateCoroutine
import app.ui.ExtendCardCoroutine
import app.ui.StartCheckStatusTask
import app.ui.UpdateCardsBlockedTask
import app.ui.UpdateVisualCardsCoroutine
import app.ui.VirtualCardReloadStatusCoroutine
import app.ui.checkAvailableAndPresentCardProfiles
import app.ui.checkCardProfilesCoroutine
import app.ui.issueCardCoroutine
import app.ui.runVirtualCardPeriodicCheckJob
import app.ui.updateCardProfileCoroutine
import app.ui.updateCardsExpDate
import app.ui.updateCardsNumbers
import app.ui.updateCardsProfileInfo
import app.prefs.SessionStore
import cards.CardsCheckKeys
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import repository.VirtualCipurseCardManager
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager

/**
 * Activity-scoped state of the virtual (HCE) cards: the local cards and their maps (number, look,
 * profile, expiry), the user's server card list, issue/extend/restore, the periodic status check
 * and the LiveData the card screens observe. The work itself is done by the virtual card worker
 * and the card manager that cardWorkerProvider hands out.
 */
class VirtualCardViewModel(val cardWorkerProvider: WorkerProvider) : ViewModel() {

    // Card operations in progress; awaitIdleSession waits until all but restoreInProgress (a balance request runs) are cleared.
    var activateInProgress = false
    var updateInProgress = false
    var restoreInProgress = false
    var profilesInProgress = false

    // Set from the WorkManager observers of the pay and processing checks.
    var payCardsChecking = false
    var processingCardsChecking = false
    var checkAttempts = 0

    /** Vid of the card last issued, restored or extended. */
    var lastNumber: String? = null

    /** True until the first profile refresh of the active cards has requested every missing id. */
    var initialized = true

    var lastPresentProfilesTime = 0L
    var lastBackgroundCheckTime = 0L

    // Periodic status check (runVirtualCardPeriodicCheckJob).
    var periodicJob: Job? = null
    var checkBlocked = false
    /** Set when a periodic pass was skipped because the activity was not resumed. */
    var missedCheck = false
    var forcedCardNumber: String? = null
    /** Cleared by the card screen (NfcReadFragment) while it builds its view. */
    var isViewReady = false
    val checkInterval = TimeUnit.MINUTES.toMillis(30)
    val pendingCheckInterval = TimeUnit.SECONDS.toMillis(10)

    // Profiles and colours of the cards in activeCardsList, merged into the caches below.
    val activateCardProfiles = HashMap<Int, CardProfile>()
    val activateCardColors = HashMap<Int, CardColor>()

    /** The user's cards on the server. */
    var cardsUserList: List<CardListItem> = emptyList()

    /** Profiles that can be issued. */
    val profilesList = MutableLiveData<List<CardProfile>>()
    /** Colours of profilesList, by colour id. */
    val cardColorsById = MutableLiveData<HashMap<Int, CardColor>>()
    /** Profiles of the cards, by profile id. */
    val cardProfilesById = MutableLiveData<HashMap<Int, CardProfile>>()
    /** Colours of the cards' profiles, by colour id. */
    val cardColorsCache = MutableLiveData<HashMap<Int, CardColor>>()
    /** Profile id of each local card, by vid. */
    val cardNumbersToStatus = MutableLiveData<HashMap<String, Int?>>()
    /** Server info (number, expiry, status, profile) of each local card, by vid. */
    val cardsNumbersInfo = MutableLiveData<HashMap<String, CardListItem>>()
    /** Name and colour the user gave each local card, by vid. */
    val cardVisualInfos = MutableLiveData<MutableMap<String, VirtualCardVisualInfo>>()
    val cardExpDateStatuses = MutableLiveData<HashMap<String, VirtualCardExpDateStatus>>()
    /** Whether each local card is in use right now, by vid. */
    val cardFlags = MutableLiveData<HashMap<String, Boolean>>()
    /** Personal-card details of the local cards that have them, by vid. */
    val cardInfoDetails = MutableLiveData<HashMap<String, PCardInfoDetail>>()
    /** Base64 photos of the personal cards that have one, by vid. */
    val cardPhotos = MutableLiveData<HashMap<String, String>>()
    /** Last status code of each local card, by vid. */
    val cardStatusCodes = MutableLiveData<HashMap<String, Int>>()
    /** Local cards whose stored data waits for an update. */
    val pendingCardIds = MutableLiveData<Set<String>>()

    /** The user's server cards that are not on this phone. */
    val cardsList = MutableLiveData<List<CardListItem>>()
    val userCardsList = MutableLiveData<List<CardListItem>>()
    val activeCardsList = MutableLiveData<List<CardListItem>>()

    val issueOperation = MutableLiveData<CardIssueOperation?>()
    val errorEvent = MutableLiveData<ViewModelException?>()

    // Balance request of one card (CardProcessingCoroutine).
    val restoreState = MutableLiveData<ViewModelException?>()
    /** A balance request runs; false until one starts, so the card screens end their loading when they observe it. */
    val restoreEnabled = MutableLiveData(false)
    val cardCheckResults = MutableLiveData<Map<Int, CardCheckResult>?>()
    val sectorOperations = MutableLiveData<Map<Int, SectorOperationInfo>?>()
    val payMethods = MutableLiveData<List<PaymethodItem>?>()
    val cardIssueState = MutableLiveData<VirtualCipurseCardManager?>()

    val cardsPresentFlag = MutableLiveData<Boolean>()
    val checkingStatus = MutableLiveData<Boolean>()
    val cardsUpdating = MutableLiveData<Boolean>()
    val preloadRunning = MutableLiveData<Boolean>()
    val loadingFlag = MutableLiveData<Boolean>()
    val syncState = MutableLiveData<Boolean>()
    /**
     * State of the card at the reader as the card screen animates it: -1 NFC off, 0 searching,
     * 1 reading, 2 card found, 3 success, -2 failure.
     */
    val nfcStateData = MutableLiveData<Int>()

    private fun cardManager(): VirtualCipurseCardManager = cardWorkerProvider.getApiWorker().getCardManager()

    /**
     * Builds a color map keyed by color id for profiles that have one; profiles whose lookup fails
     * or returns null are skipped.
     */
    fun updateAvailableProfilesColors() {
        val result = HashMap<Int, CardColor>()
        val profiles = profilesList.value
        if (profiles != null) {
            for (profile in profiles) {
                try {
                    val colorId = profile.color?.id
                    if (colorId != null) {
                        val cardColor = cardWorkerProvider.getVirtualCardWorker().getCardColor(colorId)
                        if (cardColor != null) {
                            result[colorId] = cardColor
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
        // Posts even when the profile list is null, publishing an empty map.
        cardColorsById.postValue(result)
    }

    /** Waits until no issue, extension or profile update of this model is running (a balance request marks itself restoreInProgress before it waits). */
    suspend fun awaitIdleSession() {
        while (activateInProgress || updateInProgress || profilesInProgress) {
            delay(100)
        }
    }

    fun updateWorkState(tag: String, state: WorkInfo.State) {
        val running = !state.isFinished
        when (tag) {
            CardsCheckKeys.PAY_CARDS_CHECK -> payCardsChecking = running
            CardsCheckKeys.PROCESSING_CARDS_CHECK -> processingCardsChecking = running
        }
    }

    fun getCardColor(colorId: Int?): CardColor? {
        if (colorId == null) return null
        return cardColorsCache.value?.get(colorId) ?: cardWorkerProvider.getVirtualCardWorker().getCardColor(colorId)
    }

    suspend fun getCardProfile(profileId: Int): CardProfile? = cardWorkerProvider.getVirtualCardWorker().getCardProfile(profileId)

    suspend fun refreshActivatableProfiles() {
        CardProfilesUpdateCoroutine(this).run()
    }

    suspend fun refreshCardProfile(profileId: Int) {
        updateCardProfileCoroutine(this, profileId)
    }

    fun updatePresentCardProfiles() {
        viewModelScope.launch { checkAvailableAndPresentCardProfiles() }
    }

    fun clearPresentProfiles() {
        lastPresentProfilesTime = 0L
        cardProfilesById.value = hashMapOf()
        cardColorsCache.value = hashMapOf()
    }

    /** Loads the profiles that can be issued (at most every 30 minutes). */
    fun checkCardProfiles() {
        viewModelScope.launch { checkCardProfilesCoroutine(this@VirtualCardViewModel) }
    }

    fun isVirtualCardsEnabled(): Boolean = FeatureFlags.hasNfcMode2()

    /**
     * Re-reads the maps of the local cards and the user's server cards; with sync, the cards'
     * images are synced with the server first.
     */
    fun updateCardsInfo(sync: Boolean = false) {
        viewModelScope.launch {
            if (sync) {
                try {
                    cardManager().syncCards(cardWorkerProvider.getVirtualCardWorker().getUserCardsList())
                } catch (e: Exception) {
                }
            }
            try {
                updateCardsNumbers()
                UpdateVisualCardsCoroutine(this@VirtualCardViewModel).run()
                updateCardsProfileInfo(this@VirtualCardViewModel)
                updateCardsExpDate(this@VirtualCardViewModel)
                UpdateCardsBlockedTask(this@VirtualCardViewModel)
            } catch (e: Exception) {
            }
            try {
                val worker = cardWorkerProvider.getVirtualCardWorker()
                val vids = worker.getUserCardsList()
                cardStatusCodes.value = HashMap(vids.associateWith { worker.getCardLastStatus(it) })
                pendingCardIds.value = worker.getUpdatedCardList().toSet()
                val details = HashMap<String, PCardInfoDetail>()
                for (vid in vids) worker.getPCardInfoDetail(vid)?.let { details[vid] = it }
                cardInfoDetails.value = details
                val photos = HashMap<String, String>()
                for (vid in details.keys) worker.getPCardPhoto(vid)?.let { photos[vid] = it }
                cardPhotos.value = photos
            } catch (e: Exception) {
            }
            cardsUpdating.value = true
            cardsUpdating.value = false
        }
    }

    /** Syncs the user's cards with the server after the given delay. */
    fun syncCards(delayMillis: Int) {
        viewModelScope.launch {
            delay(delayMillis.toLong())
            syncState.value = true
            updateCardsInfo(true)
            syncState.value = false
        }
    }

    fun isSyncing(): Boolean = syncState.value == true

    fun preloadCards() {
        preloadRunning.value = true
        try {
            cardWorkerProvider.getVirtualCardWorker().cardsPreload()
        } catch (e: Exception) {
        }
        preloadRunning.value = false
    }

    fun initShortcuts() {
        cardManager().updateShortcuts()
    }

    fun checkVirtualCards() {
        viewModelScope.launch {
            try {
                cardManager().checkLocalUserCards()
            } catch (e: Exception) {
            }
            updateCardsInfo(false)
        }
    }

    fun reloadCardsStatus() {
        viewModelScope.launch {
            VirtualCardReloadStatusCoroutine(this@VirtualCardViewModel)()
            runVirtualCardPeriodicCheckJob(this, true)
        }
    }

    fun restartPeriodicJob(forceCheck: Boolean) {
        viewModelScope.launch { runVirtualCardPeriodicCheckJob(this, forceCheck) }
    }

    /** Starts the status check of the given cards in the background. */
    suspend fun checkCards(cards: List<String>) {
        StartCheckStatusTask(this, cards, CardsCheckKeys.PROCESSING_CARDS_CHECK).run()
    }

    /** Starts the background update of the virtual cards. */
    fun startBackgroundCardCheck() {
        val work = PeriodicWorkRequest.Builder(VirtualCardBackgroundUpdateWorkManager::class.java, 15, TimeUnit.MINUTES)
            .addTag(CardsCheckKeys.BACKGROUND_CARDS_CHECK)
            .build()
        WorkManager.getInstance(App.getContext())
            .enqueueUniquePeriodicWork(CardsCheckKeys.BACKGROUND_CARDS_CHECK, ExistingPeriodicWorkPolicy.KEEP, work)
    }

    /** Opens the balance of a local card: the card's sectors are checked with the server. */
    fun requestBalance(context: Context, vid: String) {
        viewModelScope.launch {
            with(CardProcessingCoroutine(this@VirtualCardViewModel, vid, context)) { execute() }
        }
    }

    /** Called by App.setCardState while a reader talks to the emulated card. */
    fun onCardStateChanged(state: Int) {
        nfcStateData.postValue(state)
    }

    fun setNfcState(state: Int) {
        nfcStateData.value = state
    }

    fun hasCard(vid: String): Boolean = cardWorkerProvider.getVirtualCardWorker().getUserCardsList().contains(vid)

    fun hasVirtualCards(): Boolean = cardWorkerProvider.getVirtualCardWorker().getUserCardsList().isNotEmpty()

    fun getCardStatus(vid: String): Int = cardWorkerProvider.getVirtualCardWorker().getCardLastStatus(vid)

    /** A card the server calls active but whose data is not all on the phone needs a status request. */
    fun isStatusUpdateRequired(vid: String): Boolean = !cardWorkerProvider.getVirtualCardWorker().cardFullDataPresent(vid)

    fun getExpDate(vid: String): String? = cardWorkerProvider.getVirtualCardWorker().getCardExpdate(vid)

    fun getExpDateStatus(vid: String): VirtualCardExpDateStatus? =
        cardExpDateStatuses.value?.get(vid) ?: cardWorkerProvider.getVirtualCardWorker().cardExpDateValid(getExpDate(vid))

    fun getCardNumber(vid: String): String = cardWorkerProvider.getVirtualCardWorker().getCardNumber(vid) ?: ""

    fun getVisualInfo(cardNumber: String): VirtualCardVisualInfo =
        cardWorkerProvider.getVirtualCardWorker().findCardByNumber(cardNumber) ?: VirtualCardVisualInfo("", 0)

    fun findCardIdByNumber(cardNumber: String): String? = cardWorkerProvider.getVirtualCardWorker().findUserCardVidByNumber(cardNumber)

    /** Whether the phone holds an active virtual card with this number. */
    fun isCardActivated(cardNumber: String): Boolean {
        val vid = findCardIdByNumber(cardNumber) ?: return false
        return getCardStatus(vid) == 200
    }

    fun isBackgroundWorkAllowed(): Boolean {
        val powerManager = App.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(App.getContext().packageName)
    }

    private fun findProfile(profileId: Int): CardProfile? =
        profilesList.value?.firstOrNull { it.id == profileId } ?: cardProfilesById.value?.get(profileId)

    fun getIssuePrice(profileId: Int): Int = findProfile(profileId)?.issuePrice ?: 0

    fun getProfilePeriod(profileId: Int): Int = findProfile(profileId)?.period ?: 0

    fun getExtendPrice(profileId: Int): Int = cardProfilesById.value?.get(profileId)?.extendPrice ?: 0

    fun getCachedProfilePeriod(profileId: Int): Int = cardProfilesById.value?.get(profileId)?.period ?: 0

    fun issueCard(cardType: Int, region: Int, profileId: Int) {
        viewModelScope.launch { issueCardCoroutine(this@VirtualCardViewModel, cardType, region, profileId) }
    }

    fun extendCard(cardNumber: String, extendFrom: Int, extendTo: Int) {
        viewModelScope.launch { ExtendCardCoroutine(this@VirtualCardViewModel, cardNumber, extendFrom, extendTo).run() }
    }

    /** Puts one of the user's server cards on this phone. */
    fun restoreCard(cardNumber: String) {
        viewModelScope.launch {
            try {
                awaitIdleSession()
                activateInProgress = true
                val result = cardManager().restoreCard(cardNumber, null)
                issueOperation.value = result
                lastNumber = result.id
                issueOperation.value = null
                updateCardsInfo(true)
            } catch (e: Exception) {
                if (e is APIException) errorEvent.value = ViewModelException(e, false)
            }
            activateInProgress = false
        }
    }

    /** Looks for the user's server cards that can be put on this phone. */
    fun checkRestorableCards() {
        viewModelScope.launch {
            try {
                updateCardsNumbers()
            } catch (e: Exception) {
            }
            cardsPresentFlag.value = !cardsList.value.isNullOrEmpty()
        }
    }

    /** Saves the order of the local cards, kept as the "|"-joined user set of the region. */
    fun setCardsList(vids: List<String>) {
        val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        Settings.putString(groupName, "virtual-card-user-set", vids.joinToString("|"))
        cardWorkerProvider.getVirtualCardWorker().refreshUserCardList()
        updateCardsInfo(false)
    }
}
