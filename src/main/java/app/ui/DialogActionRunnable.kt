/*
 * Runs one of three posted actions chosen by kind. Kind 0 reopens the balance fragment's
 * complete-operation sheet for the check result at position, using the id of its active operation.
 * Kind 1 dismisses the open sheet, but only if position still matches the sector of the current
 * page. Any other kind reports a font retrieval failure, with position as the reason code.
 */
package app.ui

import app.prefs.Logging
import androidx.core.content.res.ResourcesCompat
import ru.cyvezo.transport.api.models.card.CardCheckResult

/**
 * Posted action; [kind] selects which one runs for [position] on [target].
 */
class DialogActionRunnable(private val position: Int, private val kind: Int, private val target: Any) : Runnable {

    /**
     * The two-argument form always uses kind 1, the dismiss path.
     */
    constructor(position: Int, target: CardBalanceFragment) : this(position, 1, target)

    override fun run() {
        when (kind) {
            0 -> {
                val fragment = target as CardBalanceFragment
                Logging.log("BALANCE_DIALOG", "SHOW_FROM_DISMISS", false)
                val checkResult = fragment.sharedViewModel.checkResults[position] as CardCheckResult
                val check = checkResult
                // Both !! steps throw if the check result has no options or no active operation.
                val cardOptions = check.options!!
                val transportCardOptions = cardOptions
                val activeOperation = transportCardOptions.activeOperation!!
                val cardActiveOperationItem = activeOperation
                val operationSender = cardActiveOperationItem.id
                fragment.showCompleteOperation(position, 18, operationSender, null)
            }
            1 -> {
                val fragment = target as CardBalanceFragment
                // A post meant for another page's sector does nothing, because the sector of the
                // page now shown no longer equals position.
                if (position == fragment.sectorResults[fragment.currentPage].state.sector) {
                    // Exceptions thrown while dismissing the sheet are caught and dropped, so they
                    // do not reach the posting thread.
                    try {
                        val dialog = fragment.completeOperationSheet
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
            else -> {
                // Any unlisted kind expects a FontCallback target and passes position as the
                // failure reason.
                val loader = target as ResourcesCompat.FontCallback
                loader.onFontRetrievalFailed(position)
            }
        }
    }
}
