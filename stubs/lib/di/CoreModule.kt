// Stand-in for the VK push SDK's di.CoreModule, which Maven does not serve here: it provides the
// push configuration, and fails until the SDK's CommonModule is initialised.
package di

import app.push.config.PushConfig

object CoreModule {
    fun provideConfig(): PushConfig = notInitialised()
}
