/*
 * Holds one card's fields for widget rendering, including its sectors, color string and optional
 * profile.
 */
package app.cards

import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.cyvezo.transport.virtualcard.CardProfile

data class WidgetCardInfo(
    val vid: String,
    val number: String,
    val name: String?,
    val sectors: List<CardSectorItem>,
    val color: String,
    val profile: CardProfile?
)
