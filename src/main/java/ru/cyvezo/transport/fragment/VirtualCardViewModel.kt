package ru.cyvezo.transport.fragment

import ru.cyvezo.transport.virtualcard.CardColor

class VirtualCardViewModel {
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
                        val cardColor = cardWorkerProvider.getCardWorker().getCardColor(colorId)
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
}
