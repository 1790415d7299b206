package app.ui

import app.coroutines.CoroutineUtils

suspend fun VirtualCardAnimationEndCoroutine(fragment: VirtualCardFragment2)
{
    // Waits five seconds before deciding whether to reset the state.
    CoroutineUtils.delay(5000L)

    // Resets the state only if it was not changed while waiting
    if (fragment.nfcState == fragment.nfcReadState)
        // State 0 is written only when the read state still holds.
        fragment.applyNfcState(0)
}
