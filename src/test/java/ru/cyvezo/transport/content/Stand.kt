package ru.cyvezo.transport.content

import android.os.Looper
import app.prefs.CryptoUtils
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.WorkerRegistry
import stubs.server.StubServer

/** The server stand-in with the app pointed at it, as a guest of region 55 (the state a start leaves). */
class Stand {
    val server = StubServer().start()
    val app: App
    val registry: WorkerRegistry

    init {
        System.setProperty("api.url", server.url)
        CryptoUtils.secretKey = null
        CryptoUtils.cachedValue = null
        FeatureFlags.features = null
        SessionStore.userId = 0
        SessionStore.secretKey = ""
        SessionStore.unregisteredMode = true // a guest, as the region/map update leaves it
        SessionStore.region = 55
        SessionStore.city = 0
        App.isFlagB = true
        app = RuntimeEnvironment.getApplication() as App
        registry = (app.generatedComponent() as AppComponentImpl).workerDependencyProvider.get() as WorkerRegistry
    }

    /** Stops the server and puts back the process-wide defaults this set (other tests share the sandbox). */
    fun stop() {
        runCatching { server.stop() }
        SessionStore.unregisteredMode = false
        App.isFlagB = false
        App.currentActivity = null
    }
}

/** Lets the main looper run (view model scopes) while background calls finish, until [done] holds. */
fun awaitMain(seconds: Int = 60, done: () -> Boolean) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out")
}
