package ru.cyvezo.transport.cards

import android.os.Looper
import androidx.lifecycle.ViewModel
import app.prefs.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.App
import ru.cyvezo.transport.AppComponentImpl
import ru.cyvezo.transport.ViewModelFactory
import ru.cyvezo.transport.WorkerProvider
import stubs.server.StubServer

/**
 * The card jobs' tests run the app's own object graph (App → component → workers/view models →
 * Retrofit) against the server stand-in, with a user signed up the way the sign-up screens do it.
 */
abstract class CardsAppTest {
    lateinit var server: StubServer
    val number = "1234567890"

    val component: AppComponentImpl
        get() = (RuntimeEnvironment.getApplication() as App).generatedComponent() as AppComponentImpl
    val workers: WorkerProvider get() = component.workerDependencyProvider.get()
    val viewModels: ViewModelFactory by lazy { ViewModelFactory(component, null) }

    inline fun <reified VM : ViewModel> viewModel(): VM = viewModels.hiltViewModelMap[VM::class.java.name]!!.get() as VM

    @Before
    fun startServer() {
        server = StubServer().start()
        System.setProperty("api.url", server.url)
        // News pushes off (the notification settings' switch): with them on, login subscribes to a
        // push topic, and Firebase is not set up in this build (no FirebaseInitProvider/options)
        SessionStore.SessionManager.savePushNews(false)
        runBlocking {
            val email = "user${System.nanoTime()}@example.org"
            workers.cardWorker.login(email)
            workers.cardWorker.changePassword(server.signupCode(email)!!)
        }
    }

    @After
    fun stopServer() = server.stop()

    val user: StubServer.User get() = server.user(SessionStore.userId)!!

    /** Runs the main looper until [value] gives non-null: the app's answers come off the main thread. */
    fun <T> await(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(80)
        }
        throw AssertionError("no answer in 40 s")
    }
}
