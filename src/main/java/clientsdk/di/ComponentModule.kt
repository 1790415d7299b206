/*
 * Builds a SubscribeComponent from the container's push repository, common repository and
 * transport client. It also passes a suspend lambda that resolves IPC clients through
 * WebSocketArbiterUsecase, but only when the component calls it.
 */
package clientsdk.di

import clientsdk.arbiter.ArbiterRepository
import clientsdk.arbiter.WebSocketArbiterUsecase
import dto.SubscribeIPCClientsDto
import clientsdk.presentation.SubscribeComponent
import app.coroutines.CoroutineUtils
import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger

internal object ComponentModule {
    internal val defaultLogger: Logger = DefaultLogger("VkpnsClientSdk")

    /**
     * Предоставляет компонент для работы с подпиской
     */
    internal fun provideSubscribeComponent(
        logger: Logger,
    ): SubscribeComponent {
        val transportClient = DependencyContainer.getTransportClient()
        val pushRepository = DependencyContainer.getPushRepository()
        // The state store lookup and arbiter usecase run on each invocation of the lambda, not
        // when the component is built, and only the auth and push clients are copied into the DTO.
        val subscribeIpcClients: suspend () -> SubscribeIPCClientsDto = {
            val stateStore = StateModule.getStateStore()
            val webSocketArbiter = CoroutineUtils.runSuspend(
                WebSocketArbiterUsecase(stateStore, false, null)
            )
            SubscribeIPCClientsDto(
                authIPCClient = webSocketArbiter.authIPCClient,
                pushIPCClient = webSocketArbiter.pushIPCClient,
            )
        }
        val commonRepository = DependencyContainer.getCommonRepository()
        // Resolves the same CommonRepository lazy as commonRepository, so the arbiter and the
        // component receive one shared instance.
        val arbiterRepository = DependencyContainer.getCommonRepository()
        val arbiter = ArbiterRepository(transportClient, arbiterRepository, logger)

        return SubscribeComponent(
            cacheRepository = pushRepository,
            subscribeIPCClients = subscribeIpcClients,
            transportClient = transportClient,
            commonRepository = commonRepository,
            arbiter = arbiter,
            logger = logger,
        )
    }
}
