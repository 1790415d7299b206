/*
 * Holds the suspended state of BannersWorkerImpl.getBanner and resumes it by re-entering
 * worker.loadBanner with this object as the continuation. The file-level suppressions give it
 * access to the internal ContinuationImpl and Result.value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of BannersWorkerImpl.getBanner
class BannersGetBannerContinuation(
    val worker: BannersWorkerImpl,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var resumeState = 0
    var result: Any? = null
    var resumeFlags = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sets the sign bit of the flags and keeps the other bits.
        this.resumeFlags = this.resumeFlags or Int.MIN_VALUE
        return worker::loadBanner.startCoroutineUninterceptedOrReturn(0, this)
    }
}
