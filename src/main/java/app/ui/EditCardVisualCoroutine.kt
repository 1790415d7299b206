/*
 * Saves a card's new colour and name through the virtual card worker, then refreshes what depends
 * on them. After a half-second pause it starts a visual-cards refresh without waiting for it,
 * reads the card's default colour and rebuilds the card's shortcut. The model's loadingFlag stays
 * raised throughout and is lowered on success and on any exception. Widget updates are sent last
 * in their own try, so they run even when the edit fails.
 */
package app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutInfo
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import app.prefs.Logging

/**
 * Обновляет визуальные данные виртуальной карты и обновляет shortcuts.
 *
 * @param cardVid VID карты
 * @param visualInfo визуальная информация (цвет, имя)
 */
suspend fun EditCardVisualCoroutine(
    model: VirtualCardViewModel,
    cardVid: String,
    visualInfo: VirtualCardVisualInfo
) {
    // Any exception from the worker, the delay or the shortcut helper is swallowed here, and the
    // catch only clears loadingFlag.
    try {
        model.loadingFlag.value = true
        // Обновление визуальной информации
        model.cardWorkerProvider.getVirtualCardWorker()
            .updateCardVisualInfo(cardVid, visualInfo)
        // Небольшая задержка
        delay(500L)
        // This is a separate coroutine, so the shortcut update below can run before the refresh
        // finishes.
        model.viewModelScope.launch {
            UpdateVisualCardsCoroutine(model).run()
        }
        // Получение стандартного цвета карты
        val dynamicCardColor =
            model.cardWorkerProvider
                .getVirtualCardWorker()
                .getCardColor(cardVid)?.default
        Logging.logger.log(
            "shortcut",
            "color = $dynamicCardColor",
            false
        )
        // Обновление shortcut для ярлыков
        VirtualCardShortcutHelper.updateShortcutVisual(
            VirtualCardShortcutInfo(
                cardVid,
                model.getCardNumber(cardVid),
                visualInfo.color,
                visualInfo.name,
                dynamicCardColor
            )
        )
        model.loadingFlag.value = false
    } catch (e: Exception) {
        model.loadingFlag.value = false
    }
    // This block runs whatever the outcome above, and its own failures are ignored.
    try {
        App.state.sendWidgetUpdates()
    } catch (_: Exception) {
    }
}
