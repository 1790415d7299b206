/*
 * Runs as a bound Android service for push messaging. Binding returns a PushBinder that wraps this
 * service, and a started service asks to be restarted as sticky. Its dependencies come from module
 * providers and are built lazily on first use, so creating the service builds only the IO
 * coroutine scope. The lifecycle overrides are final, so subclasses cannot change them.
 */
package ru.rustore.sdk.pushclient.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import binder.PushBinder
import com.vk.push.common.DefaultLogger
import com.vk.push.common.Logger
import di.ClientModule
import di.CoreModule
import di.LoggingModule
import handler.MessageHandler
import kotlinx.coroutines.Dispatchers
import scope.ScopeFactory

/**
 * Централизованный сервис работы с сообщениями из внешних источников
 */
public open class PushMessagingService : Service() {

    private val api by lazy { ClientModule.provideApi() }

    // Fails until CommonModule is initialized
    private val commonModuleValue: Any by lazy {
        throw IllegalStateException("CommonModule.init() must be called before accessing its members")
    }

    private val storage by lazy { ClientModule.provideStorage() }

    private val scope = ScopeFactory.create(Dispatchers.IO)

    /**
     * Built on first access from the config, API, storage and a log handler, and it shares this
     * service's logger.
     */
    private val messageHandler by lazy {
        MessageHandler(
            CoreModule.provideConfig(),
            ClientModule.provideApi(),
            LoggingModule.provideLogHandler(logger),
            ClientModule.provideStorage(),
            logger
        )
    }

    // Fails until CommonModule is initialized
    private val commonModuleComponent: Any by lazy {
        ClientModule.provideApi()
        CoreModule.provideConfig()
        throw IllegalStateException("CommonModule.init() must be called before accessing its members")
    }

    public val logger: Logger by lazy {
        DefaultLogger("VkpnsClientSdk").createLogger("VkpnsMessagingService")
    }

    public companion object {
        public const val CLIENT_SERVICE_ACTION: String = "ru.rustore.sdk.pushclient.MESSAGING_EVENT"
    }

    /**
     * Each bind creates a new PushBinder holding this service.
     */
    final override fun onBind(intent: Intent): IBinder = PushBinder(this)

    final override fun onCreate() {
        super.onCreate()
    }

    final override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent, which the nullable parameter allows.
     */
    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

}
