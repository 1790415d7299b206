/*
 * Resolves card profiles and colors for the user's active cards and merges them into the view
 * model's caches. Ids already in cardProfilesById are reused. Missing ids are resolved through
 * getCardProfile, and where needed through the card manager's updateCardProfilesInfo followed by a
 * second lookup. Results gather in activateCardProfiles and activateCardColors, which are then
 * merged into cardProfilesById and cardColorsCache. The pass that finds initialized set clears it
 * and requests every missing id without first trying getCardProfile.
 */
package app.ui

import app.prefs.Logging
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

class CardProfilesUpdateCoroutine(val viewModel: VirtualCardViewModel) {

    suspend fun run() {
        // Entries are added to these view model maps in place; only the no-active-cards case
        // clears them.
        val activateCardProfiles = viewModel.activateCardProfiles
        val activateCardColors = viewModel.activateCardColors
        try {
            //Получаем список id профилей карт пользователя.
            val activeCards = viewModel.activeCardsList.value ?: listOf()
            // Cards without a profile id are dropped; a duplicate id just overwrites the same map
            // entry.
            val presentCardsProfilesIds = activeCards.map {
                    it.profile
                }.filterNotNull()

            // With no active cards both maps are emptied, so the merges below add nothing and
            // existing cache entries stay.
            if (activeCards.isEmpty()) {
                activateCardProfiles.clear()
                activateCardColors.clear()
            } else {
                // Collects ids with no entry in cardProfilesById; for example, ids [3, 7] with
                // only 3 cached leave [7] here.
                val missedProfileIds = arrayListOf<Int>()
                presentCardsProfilesIds.forEach {
                    val cardProfile = viewModel.cardProfilesById.value?.get(it)
                    if (cardProfile == null) {
                        missedProfileIds.add(it)
                    }
                    else {
                        activateCardProfiles.put(it, cardProfile)
                        viewModel.getCardColor(cardProfile.color?.id).also {
                            if (it != null) {
                                activateCardColors.put(it.id, it)
                            }
                        }
                    }
                }
                // Resetting initialized means this branch runs once each time the flag is set;
                // later runs take the else branch.
                if (viewModel.initialized) {
                    viewModel.initialized = false
                    val cardManager = viewModel.cardWorkerProvider.getApiWorker().getCardManager()
                    cardManager.updateCardProfilesInfo(missedProfileIds)
                    // Each requested id is looked up again after the update; ids that still return
                    // null are skipped.
                    missedProfileIds.forEach { profileId ->
                        viewModel.getCardProfile(profileId)?.let {
                            activateCardProfiles.put(profileId, it)
                            viewModel.getCardColor(it.color?.id).also {
                                if (it != null) {
                                    activateCardColors.put(it.id, it)
                                }
                            }
                        }
                    }
                } else {
                    // Tries getCardProfile locally first, so the card manager is asked only for
                    // the ids that still return null.
                    val absentProfileIds = arrayListOf<Int>()
                    missedProfileIds.forEach {
                        val cardProfile = viewModel.getCardProfile(it)
                        if (cardProfile != null) {
                            activateCardProfiles.put(it, cardProfile)
                            viewModel.getCardColor(cardProfile.color?.id).also {
                                if (it != null) {
                                    activateCardColors.put(it.id, it)
                                }

                            }
                        } else {
                            absentProfileIds.add(it)
                        }
                    }
                    val cardManager = viewModel.cardWorkerProvider.getApiWorker().getCardManager()
                    // This call is made even when absentProfileIds is empty.
                    cardManager.updateCardProfilesInfo(absentProfileIds)
                    absentProfileIds.forEach { profileId ->
                        viewModel.getCardProfile(profileId)?.let {
                            activateCardProfiles.put(profileId, it)
                            viewModel.getCardColor(it.color?.id).also {
                                if (it != null) {
                                    activateCardColors.put(it.id, it)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while collecting skips both merges below.
            return
        }
        try {
            // Existing profiles are kept and overwritten by id with the collected ones, then the
            // map is written back.
            val allAvailableProfiles = viewModel.cardProfilesById.value ?: hashMapOf<Int, CardProfile>()
            allAvailableProfiles.putAll(activateCardProfiles)
            Logging.logger.log("PROFILE_CHECK", "_presentCardsProfiles = $allAvailableProfiles", false)
            viewModel.cardProfilesById.value = allAvailableProfiles
        } catch (e: Exception) {
            return
        }
        try {
            // Colors merge the same way, keyed by color id rather than by profile id.
            val allAvailableColors = viewModel.cardColorsCache.getValue() ?: hashMapOf<Int, CardColor>()
            allAvailableColors.putAll(activateCardColors)
            viewModel.cardColorsCache.setValue(allAvailableColors)
        } catch (e: Exception) {
            return
        }

    }
}
