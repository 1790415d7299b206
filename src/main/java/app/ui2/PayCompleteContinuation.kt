/*
 * Clears the FastPayActivity's loading flag, then asks the shared card-info view model to check
 * the status of the created operation.
 */
package app.ui2

import ru.cyvezo.transport.activity.FastPayActivity

class PayCompleteContinuation(private val activity: FastPayActivity) {

    suspend operator fun invoke() {
        activity.loading = false
        activity.sharedCardInfoViewModel.checkCreatedOperationStatus()
    }
}
