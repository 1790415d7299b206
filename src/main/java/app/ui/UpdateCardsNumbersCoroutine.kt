/*
 * Resolves the virtual card numbers saved for the current region group and region, and publishes
 * them keyed by the saved number. It then loads the user's cards from the API and publishes them
 * twice: the full list, and a list without cards whose number matches a resolved virtual card.
 * Lookup failures for single numbers are swallowed. An API failure returns early, leaving the card
 * lists and active cards as they were.
 */
package app.ui

import app.prefs.FeatureFlags
import app.prefs.SessionStore
import repository.CardWorker
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys

suspend fun VirtualCardViewModel.updateCardsNumbers() {


            val cardsList = hashMapOf<String, CardListItem>()

            val vcardGroupName =
                SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)

            // saved card numbers are stored as one "|"-separated string
            val cardNumbersInfoSet = Settings.getString(
                vcardGroupName,
                "virtual-card-user-set",
                null
            )?.split("|") ?: emptyList()

            // For each number the direct lookup is tried first; if it fails or yields a null or
            // empty number, restore info is fetched instead. A non-empty restore string becomes an
            // item with a null second field, and numbers that produce neither are left out.
            ArrayList(cardNumbersInfoSet).forEach { cardNumber ->

                var cardNumberInfo: CardListItem? = try {
                    cardWorkerProvider.getVirtualCardWorker().getCardNumberInfo(cardNumber)
                } catch (e: Exception) {
                    null
                }
                if (cardNumberInfo?.number.isNullOrEmpty()) {
                    cardNumberInfo = try {
                        val restoreCardInfo = cardWorkerProvider.getVirtualCardWorker().getRestoreCardInfo(cardNumber)
                        if (!restoreCardInfo.isNullOrEmpty()) CardListItem(restoreCardInfo, null) else null
                    } catch (e: Exception) {
                        null
                    }
                }
                cardNumberInfo?.let {
                    cardsList[cardNumber] = it
                }

            }

            // This must be set before the filtering below, which reads cardsNumbersInfo.value to
            // decide which user cards to drop.
            cardsNumbersInfo.value = cardsList

            // An early return here leaves the virtual card map already published, while the user
            // card lists keep their previous values.
            val cardWorker: CardWorker =
                try {
                    cardWorkerProvider.getApiWorker().getCardManager()
                } catch (e: Exception) {
                    return
                }
            val userCardsList = try {
                cardWorker.getCardList()
            } catch (e: Exception) {
                return
            }
            try {
                cardsUserList = userCardsList
                this.userCardsList.value = cardsUserList

                userCardsList.let { cl ->

                    val temp = arrayListOf<CardListItem>()

                    for (card in cl) {
                        // Example: with resolved virtual numbers A and B and user cards A and C,
                        // only C goes into cardsList.
                        if (cardsNumbersInfo.value?.values?.map { it.number }
                                ?.contains(card.number) != true) {
                            temp.add(card)
                        }
                    }
                    this.cardsList.value = temp
                }

                FeatureFlags.hasNfcMode2()
                // Active cards are cleared before refreshActivatableProfiles runs.
                activeCardsList.value = listOf()

                refreshActivatableProfiles()
            } catch (e: Exception) {
                return
            }

        }
