// Stand-in for the VK push SDK's di.ClientModule, which Maven does not serve here: it provides the
// SDK's client API and push storage. Like the SDK's other modules in the app's copy, it fails
// until the SDK's CommonModule is initialised, which nothing here can do.
package di

import app.push.storage.PushStorage

object ClientModule {
    fun provideApi(): ClientApi = notInitialised()

    fun provideStorage(): PushStorage = notInitialised()
}

/** The SDK's client API (only passed along by the app's copy). */
interface ClientApi

internal fun notInitialised(): Nothing =
    error("CommonModule.init() must be called before accessing its members")
