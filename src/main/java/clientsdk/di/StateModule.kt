/*
 * Lazily supplies the StateStore used by the IPC-client lambdas in ComponentModule and
 * DependencyContainer.
 */
package clientsdk.di

import clientsdk.arbiter.StateStore
import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger

/**
 * Модуль фабрики состояния
 */
internal object StateModule {
    val logger: Logger = DefaultLogger("VkpnsClientSdk")

    val lazyStateStore: Lazy<StateStore> = lazy(StateStoreProvider)

    fun getStateStore(): StateStore {
        return lazyStateStore.value
    }

    /**
     * Провайдер для хранилища состояний; до CommonModule.init() бросает исключение
     */
    private object StateStoreProvider : () -> StateStore {
        override fun invoke(): StateStore {
            // This read triggers DependencyContainer's storage guard, which throws before the
            // provider's own error; either way the StateStore lazy stays uninitialized and retries
            // on the next access.
            val subscriptionRepository = DependencyContainer.lazyStorageRepository.value
            val logger = StateModule.logger
            error("CommonModule.init() must be called before accessing its members")
        }
    }
}
