/*
 * Waits five seconds, then resets nfcState to 0 if it still equals stateSuccess.
 */
package app.ui

import kotlinx.coroutines.delay

suspend inline fun NfcReadFragment.runVirtualCardFPAnimationEndJob() {
    delay(5000L)
    if (nfcState == stateSuccess) updateNfcState(0)
}
