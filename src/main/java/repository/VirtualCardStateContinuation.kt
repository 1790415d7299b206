@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of VirtualCipurseCardManager.getCardState
class VirtualCardStateContinuation(
    val cardManager: VirtualCipurseCardManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var cachedCardManager: VirtualCipurseCardManager? = null
    var resumeFlags = 0
    var result: Any? = null
    var resumeState = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit tells getCardState it is resuming, not starting a fresh call.
        this.resumeFlags = this.resumeFlags or Int.MIN_VALUE
        // Placeholder arguments are ignored on resume; saved state lives in this continuation.
        return cardManager.getCardState(0, this, null, null, null)
    }
}
