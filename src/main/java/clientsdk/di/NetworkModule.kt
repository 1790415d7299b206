/*
 * Holds a single OkHttpClient, built by HttpClientFactory with this object's logger and a fixed
 * client string on the first read of httpClient, then reused.
 */
package clientsdk.di

import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger
import com.vk.push.core.network.utils.HttpClientFactory
import okhttp3.OkHttpClient

/**
 * Провайдер для сетевых зависимостей
 */
internal object NetworkModule {
    val logger: Logger = DefaultLogger("VkpnsClientSdk")

    /**
     * Предоставляет OkHttpClient для сетевых запросов
     */
    val httpClient: Lazy<OkHttpClient> = lazy {
        HttpClientFactory.createClient(logger, "client_sdk/1.0.0")
    }
}
