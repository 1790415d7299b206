/*
 * Suspending entry point that builds an ArbiterRepository from DependencyContainer and StateModule
 * dependencies and starts it with backgroundMode true; the transport client lookup throws
 * IllegalStateException on every call.
 */
package clientsdk.di

import clientsdk.arbiter.ArbiterRepository

internal object ArbiterRepositoryCoroutine {

    /**
     * Создаёт [ArbiterRepository] и вызывает [ArbiterRepository.startArbiter].
     */
    suspend operator fun invoke() {
        val logger = StateModule.logger
        val arbiter = ArbiterRepository(
            client = DependencyContainer.getTransportClient(),
            commonRepository = DependencyContainer.getCommonRepository(),
            logger = logger,
        )

        arbiter.startArbiter(backgroundMode = true)
    }
}
