/*
 * Service locator that holds lazies for the repositories, transport client, storage and
 * components. Most of the initializers are guard objects that throw IllegalStateException naming
 * CommonModule.init(). A Kotlin lazy whose initializer throws stays uninitialized, so every later
 * access reruns the guard and throws again. PushRepositoryProvider depends on the storage lazy,
 * and StateModule and ComponentModule resolve their dependencies through the getters here.
 */
package clientsdk.di

import clientsdk.arbiter.WebSocketArbiterUsecase
import clientsdk.presentation.TestPushComponent
import clientsdk.repository.CommonRepository
import clientsdk.repository.PushRepository
import clientsdk.storage.SubscriptionRepository
import clientsdk.transport.TransportClient
import app.coroutines.CoroutineUtils
import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger

internal object DependencyContainer {

    /**
     * Shared logger for the providers below; NetworkModule, StateModule and ComponentModule each
     * create their own DefaultLogger with the same tag.
     */
    internal val logger: Logger = DefaultLogger("VkpnsClientSdk")

    // Lazy initialization of dependencies

    private val lazyLoggerDependency = lazy(UninitializedLoggerGuard)

    /**
     * Uses the default synchronized lazy, so concurrent first accesses run the guard under one
     * lock.
     */
    val lazyCommonRepository: Lazy<CommonRepository> = lazy(UninitializedRepositoryGuard)

    private val lazyClient: Lazy<TransportClient> = lazy(UninitializedClientGuard)

    val lazyStorageRepository: Lazy<SubscriptionRepository> = lazy(UninitializedStorageGuard)

    private val lazySubscriptionComponent = lazy(SubscriptionComponentProvider)

    /**
     * LazyThreadSafetyMode.NONE skips locking, so this lazy must be touched from one thread only.
     */
    private val lazyConfigManager = lazy(LazyThreadSafetyMode.NONE, UninitializedConfigGuard)

    val lazyPushRepository: Lazy<PushRepository> = lazy(PushRepositoryProvider)

    // Public API of DependencyContainer

    /**
     * Предоставляет доступ к репозиторию пушей
     */
    fun getPushRepository(): PushRepository {
        // Initializing this builds a PushRepository, which reads lazyStorageRepository first; that
        // guard throws, so the exception propagates here and the push lazy stays uninitialized.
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
        // Forces creation of the shared OkHttpClient, which NetworkModule's lazy keeps, and then
        // throws IllegalStateException on every call, so no TransportClient is returned.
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
            // Reading the client before throwing means the OkHttpClient is created once and kept,
            // even though this lazy never initializes.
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
            // Touching logger only reads DependencyContainer's own field, which is already
            // initialized while this object runs; the guard then throws.
            val logger = DependencyContainer.logger
            error("CommonModule.init() must be called before accessing its members")
        }
    }

    /**
     * Провайдер для репозитория пушей
     */
    private object PushRepositoryProvider : () -> PushRepository {
        override fun invoke(): PushRepository {
            val logger = DependencyContainer.logger

            return PushRepository(
                subscriptionRepository = lazyStorageRepository.value,
                logger = logger,
            )
        }
    }

    /**
     * Провайдер для компонента подписки
     */
    private object SubscriptionComponentProvider : () -> TestPushComponent {
        /**
         * logger here resolves to DependencyContainer.logger and is captured when the component is
         * built.
         */
        override fun invoke(): TestPushComponent {
            // The lambda runs only when TestPushComponent invokes it. A null testPushIPCClient then
            // fails with IllegalArgumentException.
            return TestPushComponent(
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
