/*
 * Turns LiveData changes for a FeedbackFragment into UI actions. One instance is registered per
 * observed value, and its index picks the branch in onChanged. Each branch casts the value to the
 * type it expects, so an observer registered under the wrong index, or given a null value, fails
 * on the cast. Loading, failure and completion are passed to the hosting NewMainActivity. The
 * error branches launch coroutines in the fragment's lifecycleScope, so these stop when the
 * fragment's lifecycle ends.
 */
package app.ui

import app.util.MessageDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.error.ViewModelException
import app.ui2.DialogDismissListener
import ru.cyvezo.transport.activity.NewMainActivity
import ui.FeedbackFragment
import ru.ps55.omka.R

class FragmentStateObserver(
    private val fragment: FeedbackFragment,
    private val index: Int,
): Observer<Any?> {

    /**
     * These are the values for index, 0 through 6.
     */
    companion object {

        const val LOADING_OBSERVER = 0
        const val ITEMS_OBSERVER = 1
        const val EXCEPTION_OBSERVER = 2
        const val COMPLETED_OBSERVER = 3
        const val NUMBER_ERROR_OBSERVER = 4
        const val THEME_ERROR_OBSERVER = 5
        const val FEEDBACK_ERROR_OBSERVER = 6

    }

    override fun onChanged(value: Any?) {
        when (index) {
            // The activity is cast to NewMainActivity, so this fragment must be hosted there.
            LOADING_OBSERVER -> {
                val v = value as Boolean
                if (v) {
                    (fragment.activity as NewMainActivity)
                        .loadingStart()
                } else {
                    (fragment.activity as NewMainActivity)
                        .loadingEnd()
                }
            }
            ITEMS_OBSERVER -> {
                // Only the List type is checked at runtime, so a list holding non-String elements
                // fails later, where an element is read.
                val v = value as List<String>
                fragment.themes = v
            }
            EXCEPTION_OBSERVER -> {
                val v = value as ViewModelException
                // The fragment navigates back before the failure is reported, so the report still
                // happens after leaving the screen.
                if (v.onBack)
                    fragment.goBack()
                (fragment.activity as NewMainActivity).onLoadFailure(v.exception)
            }
            COMPLETED_OBSERVER -> {
                val v = value as Boolean
                // A false value does nothing. On true, the dialog is shown and navigation to the
                // support screen follows at once, without waiting for the dialog to close.
                if (v) {
                    MessageDialog(fragment.requireContext(), 10)
                        .apply {
                            setCancelable(true)
                            setTitle(fragment.getString(R.string.feedbackDialogTitle))
                            setMessage(fragment.getString(R.string.feedbackDialogMessage))
                            setNegativeButton(fragment.getString(R.string.feedbackCompleteDialogPositive),
                                    DialogDismissListener(this, 6), null)
                        }
                        .show()
                    (fragment.activity as NewMainActivity)
                            .goToSupportFragment()
                }
            }
            THEME_ERROR_OBSERVER -> {
                // Each change starts a new coroutine, so rapid changes can leave several running
                // at the same time.
                fragment.lifecycleScope.launch {
                    ShowThemeErrorCoroutine (fragment, value as Boolean)()
                }
            }
            NUMBER_ERROR_OBSERVER -> {
                fragment.lifecycleScope.launch {
                    ShowNumberErrorCoroutine (fragment, value as Boolean).invokeSuspend()
                }
            }
            FEEDBACK_ERROR_OBSERVER -> {
                fragment.lifecycleScope.launch {
                    FeedbackErrorCoroutine (fragment, value as Boolean)()
                }
            }
            else -> {
                // Every index not listed above, including unknown values, is treated as a Boolean
                // for the email field.
                fragment.lifecycleScope.launch {
                    EmailErrorUpdater(fragment, value as Boolean).update()
                }
            }
        }
    }

}
