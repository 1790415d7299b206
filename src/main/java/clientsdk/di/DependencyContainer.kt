package clientsdk.di

import app.push.dispatch.ClientServiceDispatcher
import clientsdk.arbiter.WebSocketArbiterUsecase
import clientsdk.repository.CommonRepository
import clientsdk.storage.SubscriptionRepository
import clientsdk.transport.TransportClient
import app.coroutines.CoroutineUtils
import app.coroutines.PushProcessor
import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger

internal object DependencyContainer {

    internal val logger: Logger = DefaultLogger("VkpnsClientSdk")

    // Lazy initialization of dependencies

    private val lazyLoggerDependency = lazy(UninitializedLoggerGuard)

    /**
     * Guard initializers throw, and a Kotlin lazy stays uninitialized after a throw. Every later
     * read of value throws again.
     */
    val lazyCommonRepository: Lazy<CommonRepository> = lazy(UninitializedRepositoryGuard)

    private val lazyClient: Lazy<TransportClient> = lazy(UninitializedClientGuard)

    val lazyStorageRepository: Lazy<SubscriptionRepository> = lazy(UninitializedStorageGuard)

    private val lazySubscriptionComponent = lazy(SubscriptionComponentProvider)

    /**
     * NONE mode takes no lock, so this must be read from a single thread.
     */
    private val lazyConfigManager = lazy(LazyThreadSafetyMode.NONE, UninitializedConfigGuard)

    val lazyPushRepository: Lazy<ClientServiceDispatcher> = lazy(PushRepositoryProvider)

    // Public API of DependencyContainer

    /**
     * Предоставляет доступ к репозиторию пушей
     */
    fun getPushRepository(): ClientServiceDispatcher {
        return lazyPushRepository.value
    }

    /**
     * Предоставляет доступ к репозиторию общих функций
     */
    fun getCommonRepository(): CommonRepository {
        return lazyCommonRepository.value
    }

    /**
     * Предоставляет доступ к клиенту; до CommonModule.init() бросает исключение
     */
    fun getTransportClient(): TransportClient {
        // The shared OkHttpClient is built before the error below, so it outlives this failed
        // call.
        NetworkModule.httpClient.value
        error("CommonModule.init() must be called before accessing its members")
    }

    /**
     * Guard для проверки инициализации модуля зависимостей
     */
    private object UninitializedConfigGuard : () -> Nothing {
        override fun invoke(): Nothing = error(
            "CommonModule.init() must be called before accessing its members"
        )
    }

    /**
     * Guard для проверки инициализации репозитория общих функций
     */
    private object UninitializedRepositoryGuard : () -> Nothing {
        override fun invoke(): Nothing = error(
            "CommonModule.init() must be called before accessing its members"
        )
    }

    /**
     * Guard для проверки инициализации клиента
     */
    private object UninitializedClientGuard : () -> Nothing {
        override fun invoke(): Nothing {
            // This builds the shared httpClient as a side effect before throwing.
            val httpClient = NetworkModule.httpClient.value
            error("CommonModule.init() must be called before accessing its members")
        }
    }

    /**
     * Guard для проверки инициализации репозитория для хранения пушей
     */
    private object UninitializedStorageGuard : () -> Nothing {
        override fun invoke(): Nothing = error(
            "CommonModule.init() must be called before accessing its members"
        )
    }

    /**
     * Guard для проверки инициализации логгера
     */
    private object UninitializedLoggerGuard : () -> Nothing {
        override fun invoke(): Nothing {
            val logger = DependencyContainer.logger
            error("CommonModule.init() must be called before accessing its members")
        }
    }

    /**
     * Провайдер для репозитория пушей
     */
    private object PushRepositoryProvider : () -> ClientServiceDispatcher {
        override fun invoke(): ClientServiceDispatcher {
            val logger = DependencyContainer.logger

            // Reading lazyStorageRepository runs UninitializedStorageGuard. That throws here and
            // leaves lazyPushRepository uninitialized.
            return ClientServiceDispatcher(
                subscriptionRepository = lazyStorageRepository.value,
                logger = logger,
            )
        }
    }

    /**
     * Провайдер для компонента подписки
     */
    private object SubscriptionComponentProvider : () -> PushProcessor {
        override fun invoke(): PushProcessor {
            // The lambda runs only when PushProcessor invokes it. A null testPushIPCClient then
            // fails with IllegalArgumentException.
            return PushProcessor(
                subscribeIPCClients = {
                    val stateStore = StateModule.getStateStore()
                    val webSocketArbiter = CoroutineUtils.runSuspend(
                        WebSocketArbiterUsecase(stateStore, false, null)
                    )
                    requireNotNull(webSocketArbiter.testPushIPCClient) {
                        "TestPushIPCClient must be created at TestMasterHostIPCClientsFactory"
                    }
                },
                logger = logger,
            )
        }
    }
}
