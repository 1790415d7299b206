package app.args

import ru.cyvezo.transport.api.models.card.CardIssueOperation

/**
 * Start data of the virtual card issue screen: the issue operation being paid and its id
 * (VirtualCardIssueFragment puts them into SharedVirtualCardIssueViewModel).
 */
data class VirtualCardArgs(
    val operationId: String,
    val issueOperation: CardIssueOperation
)

/**
 * Keeps the issue arguments of a payment handed to another app (CardIssuePayFragment), so the
 * issue screen can be opened again with them when the user comes back.
 */
object ArgsStore {
    var virtualCardArgs: VirtualCardArgs? = null
        private set

    fun put(args: VirtualCardArgs) {
        virtualCardArgs = args
    }
}
