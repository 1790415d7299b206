package app.deeplink

import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardOperationItem

/**
 * The pending card operation kept (as JSON) while the bank's payment page is open, read back when
 * the payment-complete deep link returns to the app and handed to the card tab.
 */
data class LaunchArguments(
    val cardNumber: String,
    val cardName: String,
    val isLinked: Boolean,
    val isAttached: Boolean,
    val operation: CardOperationItem,
    val createdOperation: CardCreatedOperation
)
