/*
 * Checks that the graph built at app start reaches screens and workers with shared instances. The
 * component's worker registry is the one handed to a view model and to a worker built by
 * WorkManager's factory, and the activity gets the component's card worker. appWorker builds a
 * worker as WorkManager would, without scheduling any work.
 */
package ru.cyvezo.transport

import androidx.lifecycle.ViewModelProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.fragment.HomeFragmentViewModel
import ru.cyvezo.transport.workmanager.VirtualCardStatusWorkManager

/**
 * App start builds AppComponentImpl; a screen's view model comes from ViewModelFactory with the
 * component's WorkerRegistry, and WorkManager's factory builds the status worker with it.
 */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {

    @Test
    fun appStartBuildsTheGraphForScreensAndWorkers() {
        val app = RuntimeEnvironment.getApplication() as App
        val component = app.generatedComponent() as AppComponentImpl
        val registry = component.workerDependencyProvider.get()
        assertTrue(registry is WorkerRegistry)

        val activity = Robolectric.buildActivity(CardWidgetShortcutConfigureActivity::class.java).create().get()
        // assertSame checks identity, so the component's provider must return the very instance
        // the activity was given.
        assertSame(component.virtualCipurseCardWorkerProvider.get(), activity.cardWorker)
        val viewModel = ViewModelProvider(activity)[HomeFragmentViewModel::class.java]
        assertSame(registry, viewModel.cityExport)

        val worker = appWorker(app, VirtualCardStatusWorkManager::class.java.name)
        assertTrue(worker is VirtualCardStatusWorkManager)
        assertSame(registry, (worker as VirtualCardStatusWorkManager).cityExport)
    }
}

/** The worker [name] as WorkManager builds it with the app's own worker factory (parameters as WorkManager gives them). */
fun appWorker(app: App, name: String): ListenableWorker? {
    val executor = Executors.newSingleThreadExecutor()
    // The parameters carry a random id, no input data and no tags, and one single-thread executor
    // serves as both background and task executor. The progress and foreground updaters answer
    // with futures that are already completed.
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
        WorkManagerTaskExecutor(executor), app.getWorkManagerConfiguration().workerFactory,
        ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
        ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }
    )
    // If the app's factory gives no worker for the name, the fallback builds the class by
    // reflection.
    return app.getWorkManagerConfiguration().workerFactory.createWorkerWithDefaultFallback(app, name, params)
}
