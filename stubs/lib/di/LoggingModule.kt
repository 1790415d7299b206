// Stand-in for the VK push SDK's di.LoggingModule, which Maven does not serve here: it provides
// the handler that forwards SDK log lines, and fails until the SDK's CommonModule is initialised.
package di

import com.vk.push.common.Logger

object LoggingModule {
    fun provideLogHandler(logger: Logger): LogHandler = notInitialised()
}

/** Receives the SDK's log lines (only passed along by the app's copy). */
interface LogHandler
