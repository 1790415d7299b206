/*
 * Forwards LiveData updates for a SignupCityFragment to its parent SignupFragment, choosing the
 * handling by the integer kind. Kind 0 shows the current name, kind 1 goes back and passes on the
 * error, and any other kind is treated as a loading flag. Both loading states show or hide the
 * parent's loading view and then launch a SignupValidationTask in the parent's scope.
 */
package app.ui

import app.util.AppHelpers
import androidx.lifecycle.Observer
import app.coroutines.CoroutineUtils
import app.error.ViewModelException
import app.ui2.SignupFragment
import app.ui2.SignupValidationTask
import ru.cyvezo.transport.api.models.info.RegionItem

class SignupObserver(
    private val owner: SignupCityFragment,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged (value: Any?) {
        when (kind) {
            0 -> {
                val name = value as String?
                owner.currentName.setText(name)
            }
            1 -> {
                // A null event is ignored; only an actual exception causes the back step and then
                // the error handling.
                val event = value as ViewModelException?
                if (event != null) {
                    (owner.parentFragment as SignupFragment).onBackPressed()
                    (owner.parentFragment as SignupFragment).handleError(event.exception)
                }
            }
            else -> {
                val loading = value as Boolean
                if (loading) {
                    (owner.parentFragment as SignupFragment).showLoading()
                    val signupFragment = owner.parentFragment as SignupFragment
                    CoroutineUtils.launch(AppHelpers.scope(signupFragment)) { SignupValidationTask(signupFragment, false)() }
                }
                else {
                    (owner.parentFragment as SignupFragment).hideLoading()
                    val signupFragment = owner.parentFragment as SignupFragment
                    val list: List<RegionItem>? = owner.regionMapModel.regions.value
                    // Null regions count as empty. Zero or one region gives false and two or more
                    // give true, while the loading-start branch always passes false.
                    val hasSeveralRegions = (list ?: emptyList()).size > 1
                    CoroutineUtils.launch(AppHelpers.scope(signupFragment)) { SignupValidationTask(signupFragment, hasSeveralRegions)() }
                }
            }
        }
    }
}
