/*
 * Restarts the virtual card periodic check after awaitIdleSession: any previous periodicJob is
 * cancelled and joined, a pendingCheckInterval wait follows unless forceCheck is set, and then an
 * endless loop is launched in scope. Each round, when the NFC mode 2 flag is on and checkBlocked
 * is false, the loop either sets missedCheck because the current activity is not resumed or passes
 * the cards that are due to checkCards. It then reads the stored card set and sleeps
 * pendingCheckInterval or checkInterval. The loop reads and writes periodicJob, missedCheck and
 * forcedCardNumber, which are shared with the rest of the view model.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import java.util.concurrent.TimeUnit

suspend inline fun VirtualCardViewModel.runVirtualCardPeriodicCheckJob(scope: CoroutineScope, forceCheck: Boolean) {
    awaitIdleSession()

    try {
        Logging.log("PERIODIC JOB", "CANCEL OLD", false)
        // Joining means the old loop has finished before its replacement is launched.
        periodicJob?.let {
            it.cancel()
            it.join()
        }
        if (!forceCheck) {
            Logging.log("PERIODIC JOB", "DELAY", false)
            delay(pendingCheckInterval)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled caller never launches a new loop; other failures
        // are ignored and the loop still starts.
        throw e
    } catch (e: Exception) {}

    periodicJob = scope.launch {
        do {
            try {
                Logging.log("PERIODIC JOB", "NEW", false)
                if (FeatureFlags.hasNfcMode2() && !checkBlocked) {

                    Logging.log("PERIODIC JOB", "IF OK", false)
                    val isResumed = if (App.isFastPayMode) {
                        (App.currentActivity as FastPayActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    } else {
                        (App.currentActivity as NewMainActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    }
                    // forceCheck skips the resumed requirement, so a forced check runs even in the
                    // background.
                    if (!isResumed && !forceCheck) {
                        missedCheck = true
                    } else {
                        missedCheck = false

                        val cards = cardWorkerProvider.getVirtualCardWorker().getUserCardsList()

                        val toCheck = cards.filter {
                            if (!App.isCardIgnored(it)) {
                                // Cards with status 0, 1, 2, -2 or -1 are always checked, and
                                // ignored cards never are. For any other status, a card is checked
                                // once the time since its last status reaches the cache period, or
                                // when it is forcedCardNumber. For example, a status 200 card in
                                // fast-pay mode that was last read 10 hours ago is skipped until
                                // 36 hours have passed.
                                if (getCardStatus(it) !in listOf(0, 1, 2, -2, -1)) {
                                    val difference = Math.abs(System.currentTimeMillis() - cardWorkerProvider.getVirtualCardWorker().getCardLastStatusTime(it))
                                    val cachePeriod = if (App.isFastPayMode && getCardStatus(it) == 200) {
                                        TimeUnit.HOURS.toMillis(36)
                                    } else {
                                        checkInterval
                                    }
                                    (difference >= cachePeriod || it == forcedCardNumber)
                                } else true
                            } else false
                        }.toMutableList()

                        if (toCheck.isNotEmpty()) {
                            checkCards(toCheck)
                        }
                        // The forced card is cleared after one pass, whether or not it was
                        // checked.
                        forcedCardNumber = null
                    }

                } else Logging.log("PERIODIC JOB", "IF KO", false).also { missedCheck = false }
            } catch (e: Exception) {
            }

            // This part runs even when the check above failed or was skipped, so the loop keeps
            // its schedule. An exception here is not caught, and it ends the loop.
            val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            // stored card numbers, separated by '|'
            val cardsString = Settings.getString(regionalVCardGroupName, "virtual-card-user-set", null)

            val cards = if (cardsString != null) cardsString.split(
                "|"
            ).toMutableList() else mutableListOf()

            Logging.log("PERIODIC", cards.toString(), false)
            val cardStatuses = cards.map { getCardStatus(it) }
            Logging.log("PERIODIC", cardStatuses.toString(), false)

            // A card with an always-checked status, or a forced card still set, keeps the loop on
            // pendingCheckInterval instead of checkInterval.
            if ((cards.map { getCardStatus(it) }.any { it in listOf(0, 1, 2, -2, -1) } || forcedCardNumber != null)) {
                Logging.log("PERIODIC JOB", "NEXT PERIOD $pendingCheckInterval", false)
                delay(pendingCheckInterval)
            } else {
                Logging.log("PERIODIC JOB", "NEXT PERIOD $checkInterval", false)
                delay(checkInterval)
            }
        } while (true)
    }
}
