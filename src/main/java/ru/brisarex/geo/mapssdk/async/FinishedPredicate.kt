package ru.brisarex.geo.mapssdk.async

import java.util.concurrent.Future

// Matches entries whose future is done or cancelled.
internal object FinishedPredicate: (Pair<DefaultAsyncExecutor.TaskRunnable<*>, Future<*>>) -> Boolean {
    /**
     * A cancelled future also reports isDone, so the second check never changes the result.
     */
    override fun invoke(entry: Pair<DefaultAsyncExecutor.TaskRunnable<*>, Future<*>>) = entry.second.isDone || entry.second.isCancelled
}
