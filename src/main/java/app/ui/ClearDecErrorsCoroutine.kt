/*
 * Empties App's pending card id collection while holding the lock on App.state, and swallows any
 * exception raised.
 */
package app.ui

import ru.cyvezo.transport.App

class ClearDecErrorsCoroutine {
    fun execute() {
        try {
            synchronized(App.Companion.state) {
                App.Companion.pendingCardIds.clear()
            }
        } catch (_: Exception) {
        }
    }
}
