/*
 * Waits five seconds, then resets nfcState to 0 if it still equals stateFail.
 */
package app.ui

import kotlinx.coroutines.delay

suspend inline fun NfcReadFragment.runVirtualCardFPAnimationEndAltJob() {
    delay(5000L)
    if (nfcState == stateFail) updateNfcState(0)
}
