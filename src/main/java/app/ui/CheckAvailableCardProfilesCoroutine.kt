/*
 * Refreshes the card profile and colour data that VirtualCardViewModel exposes, then refreshes its
 * card list. It first stamps both check times. It then builds id-keyed maps of the present
 * profiles and their resolved colours, lets the view model's activateCardProfiles and
 * activateCardColors entries override them, and posts both maps. When App.isFlagB is set, a
 * separate step posts the card list. Each step swallows its own exceptions, so the second step
 * still runs after the first fails.
 */
package app.ui

import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

suspend fun VirtualCardViewModel.checkAvailableAndPresentCardProfiles() {
    // Both times are stamped before any work, so they record the attempt even when the calls below
    // throw.
    lastBackgroundCheckTime = System.currentTimeMillis()
    lastPresentProfilesTime = System.currentTimeMillis()
    
    try {
        // Online, the stored cards are checked with the server first (cards it no longer knows are
        // removed), so the profile lookup below sees only live cards.
        if (App.isFlagB) {
            val cardRepository = cardWorkerProvider.getApiWorker()
            val cardManager = cardRepository.getCardManager()
            cardManager.checkLocalUserCardsLight()
        }
        val cardRepository = cardWorkerProvider.getApiWorker()
        val cardManager = cardRepository.getCardManager()
        val allProfiles = cardManager.getPresentCardProfiles()
        val profilesMap = HashMap<Int, CardProfile>()
        // Keyed by colour id, not profile id; a profile whose colour cannot be resolved adds no
        // entry.
        val colorsMap = HashMap<Int, CardColor>()
        for (profile in allProfiles) {
            val profileId = profile.id
            profilesMap[profileId] = profile
            val colorItem = profile.color
            if (colorItem != null) {
                val color = cardWorkerProvider.getVirtualCardWorker().getCardColor(colorItem.id)
                if (color != null) {
                    colorsMap[colorItem.id] = color
                }
            }
        }
        // An entry here replaces the fetched profile with the same id; for example, if id 5 is in
        // both maps, the activateCardProfiles value is posted. Null values are skipped.
        for (key in activateCardProfiles.keys) {
            activateCardProfiles[key]?.let { profilesMap[key] = it }
        }
        for (key in activateCardColors.keys) {
            activateCardColors[key]?.let { colorsMap[key] = it }
        }
        // If anything above throws, neither map is posted and the previous LiveData values stay.
        val profilesList = cardProfilesById
        profilesList.postValue(profilesMap)
        val colorsList = cardColorsCache
        colorsList.postValue(colorsMap)
    } catch (e: Exception) {
        // errors are ignored
    }
    
    try {
        if (App.isFlagB) {
            val list = userCardsList
            val cardRepository = cardWorkerProvider.getApiWorker()
            val cardManager = cardRepository.getCardManager()
            list.postValue(cardManager.getCardList())
        }
    } catch (e: Exception) {
        // errors are ignored
    }
}
