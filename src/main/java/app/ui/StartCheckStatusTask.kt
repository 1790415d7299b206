/*
 * Once the model's session is idle, enqueues a single VirtualCardStatusWorkManager run that
 * receives the given card strings under the "cards" input key.
 */
package app.ui

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.workmanager.VirtualCardStatusWorkManager

open class StartCheckStatusTask(private val model: VirtualCardViewModel,
                           private val cards: List<String>,
                           private val taskName: String) {

    open suspend fun run() {
        model.awaitIdleSession()
        val data = Data.Builder()
                .putStringArray("cards", cards.toTypedArray())
                .build()
        val work = OneTimeWorkRequest.Builder(VirtualCardStatusWorkManager::class.java)
                .addTag(taskName)
                .setInputData(data)
                .build()
        // REPLACE cancels any pending or running work under the same taskName, so repeated calls
        // leave one status check per name; the same name is also used as its tag.
        WorkManager.getInstance(App.getState())
                .beginUniqueWork(taskName, ExistingWorkPolicy.REPLACE, work)
                .enqueue()
    }
}
