/*
 * Loads feedback subjects from the network worker into the model's suggestions, with titleValid
 * set to true while the request is running.
 */
package app.ui

import app.util.ViewModelHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel

open class FeedbackSubjectsTask(private val model: FeedbackFragmentViewModel) {
    suspend fun run(scope: CoroutineScope) {
        try {
            model.titleValid.value = true
            model.suggestions.value = model.cityExport.getNetworkWorker().getFeedbackSubjects()
            model.titleValid.value = false
        } catch (e: Exception) {
            // If the scope has been cancelled, the error is dropped and nothing is posted.
            if (scope.isActive) {
                model.titleValid.value = false
                ViewModelHelpers.postError(e, true, model.error)
            }
        }
    }
}
