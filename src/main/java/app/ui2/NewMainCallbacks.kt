/*
 * Serves NewMainActivity as a LiveData observer, a Play review completion listener and both
 * bottom-navigation listeners, and variant chooses which onChanged branch runs. Variant 0 stores
 * the city list. Variants 1 to 4 report to checkLoadingFinished; 2 may instead refresh the content
 * view models, and 4 also offers the review dialog. Variants 5 to 7 forward the WorkManager states
 * of three card-check tags, and any other value handles the server connection coming back. Each
 * branch casts the value to its own type, so an instance must observe LiveData of that type or the
 * cast throws. The review and navigation callbacks ignore variant.
 */
package app.ui2

import android.view.MenuItem
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.room.b_2
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import app.ui.ServerConnectAvailableBottomSheet
import cards.CardsCheckKeys
import com.google.android.material.navigation.NavigationBarView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import androidx.work.WorkInfo

// variant selects which observer this instance serves
internal class NewMainCallbacks(
    private val activity: NewMainActivity,
    private val variant: Int,
) : Observer<Any?>, OnCompleteListener<ReviewInfo>, NavigationBarView.OnItemReselectedListener,
    NavigationBarView.OnItemSelectedListener {
    override fun onChanged(changed: Any?) {
        // This state is reported for a tag in variants 5 to 7 when WorkManager returns no work for
        // it.
        val cancelled = WorkInfo.State.CANCELLED
        when (variant) {
            0 -> {
                // A null value throws here, unlike in variants 5 to 7, which accept null; the cast
                // does not check the element types.
                val payload = changed as List<MapListItem>
                val noValue = NewMainActivity.NO_VALUE
                Logging.logger.log("UPDATEMMAP", "UPDATE", false)
                activity.cities = payload
            }
            1 -> {
                // Casting on its own line smart-casts changed to Boolean for the rest of the
                // branch; a null or non-Boolean value throws.
                changed as Boolean
                val noValue = NewMainActivity.NO_VALUE
                activity.checkLoadingFinished()
            }
            2 -> {
                changed as Boolean
                val noValue = NewMainActivity.NO_VALUE
                // Only false with a pending refresh starts the four updates below. True, or false
                // with refreshPending false, goes to checkLoadingFinished instead. refreshPending
                // is not cleared here.
                if (changed || !activity.refreshPending) {
                    activity.checkLoadingFinished()
                } else {
                    activity.newsViewModel.update()
                    val bannersViewModel: BannersViewModel = activity.bannersModel
                    bannersViewModel.updateBannersList()
                    activity.servicesViewModel.updateServicesList()
                    val faqViewModel: FaqViewModel = activity.faqModel
                    faqViewModel.update()
                }
            }
            3 -> {
                changed as Boolean
                val noValue = NewMainActivity.NO_VALUE
                activity.checkLoadingFinished()
            }
            4 -> {
                changed as Boolean
                val noValue = NewMainActivity.NO_VALUE
                activity.checkLoadingFinished()
                // The review dialog coroutine runs in the activity's lifecycleScope, so it is
                // cancelled when the activity is destroyed.
                CoroutineUtils.launch(activity.lifecycleScope) { activity.maybeShowReviewDialog() }
            }
            5 -> {
                val payload = changed as List<WorkInfo>?
                val noValue = NewMainActivity.NO_VALUE
                val tag = CardsCheckKeys.PAY_CARDS_CHECK
                // A null list and an empty list both report CANCELLED for the tag.
                if (payload != null && payload.isNotEmpty()) {
                    for (workItem in payload) {
                        val state = workItem.state
                        Logging.logger.log(
                            "workmngObserve",
                            "$tag | ${workItem.id}: ${state.name}",
                            false
                        )
                        // Items are reported in list order, so when one tag has several works, the
                        // last item's state is the latest one the view model receives.
                        activity.virtualCardViewModel.updateWorkState(tag, state)
                    }
                } else {
                    Logging.logger.log("workmngObserve", "$tag | EMPTY", false)
                    activity.virtualCardViewModel.updateWorkState(tag, cancelled)
                }
            }
            6 -> {
                val payload = changed as List<WorkInfo>?
                val noValue = NewMainActivity.NO_VALUE
                val tag = CardsCheckKeys.PROCESSING_CARDS_CHECK
                if (payload != null && payload.isNotEmpty()) {
                    for (workItem in payload) {
                        val state = workItem.state
                        Logging.logger.log(
                            "workmngObserve",
                            "$tag | ${workItem.id}: ${state.name}",
                            false
                        )
                        activity.virtualCardViewModel.updateWorkState(tag, state)
                    }
                } else {
                    Logging.logger.log("workmngObserve", "$tag | EMPTY", false)
                    activity.virtualCardViewModel.updateWorkState(tag, cancelled)
                }
            }
            7 -> {
                val payload = changed as List<WorkInfo>?
                val noValue = NewMainActivity.NO_VALUE
                val tag = CardsCheckKeys.BACKGROUND_CARDS_CHECK
                if (payload != null && payload.isNotEmpty()) {
                    for (workItem in payload) {
                        val state = workItem.state
                        Logging.logger.log(
                            "workmngObserve",
                            "$tag | ${workItem.id}: ${state.name}",
                            false
                        )
                        activity.virtualCardViewModel.updateWorkState(tag, state)
                    }
                } else {
                    Logging.logger.log("workmngObserve", "$tag | EMPTY", false)
                    activity.virtualCardViewModel.updateWorkState(tag, cancelled)
                }
            }
            else -> {
                changed as Boolean
                val noValue = NewMainActivity.NO_VALUE
                // A false value, or one that arrives while the activity is not resumed, leaves
                // this observer registered for the next value.
                if (changed && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    Logging.logger.log(
                        "INTERNET CHECK",
                        "SERVER CONNECTION AVAILABLE NOW",
                        false
                    )
                    val serverConnectViewModel = activity.serverConnectViewModel
                    serverConnectViewModel.isInitial = false
                    serverConnectViewModel.isConnecting.value = false
                    // Shown once per loss: the next loss observes again (processLaunchIntent).
                    serverConnectViewModel.isConnected.removeObserver(this)
                    // An exception while showing the sheet is swallowed; the observer has already
                    // been removed, so no sheet appears for this reconnection.
                    try {
                        val sheet = ServerConnectAvailableBottomSheet()
                        sheet.show(
                            activity.supportFragmentManager,
                            "ServerConnectAvailableBottomSheetDialogFragment"
                        )
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    override fun onComplete(task: Task<ReviewInfo>) {
        val noValue = NewMainActivity.NO_VALUE
        // On success the ReviewInfo starts the review flow; reviewManager must be set by then or
        // the !! throws.
        if (task.isSuccessful) {
            Logging.logger.log("REVIEW", "TASK OK", false)
            val reviewInfo: ReviewInfo = task.result
            val reviewManager = activity.reviewManager

            val launchReviewFlow =
                reviewManager!!.launchReviewFlow(activity, reviewInfo)
            launchReviewFlow.addOnCompleteListener(b_2(19))
            launchReviewFlow.addOnFailureListener(b_2(20))
        } else {
            // A failed request is only logged, and nothing retries it.
            Logging.logger.log("REVIEW", "" + task.exception, false)
        }
    }

    /**
     * Reselecting an item goes to the same handler as selecting one; the handler's result is
     * dropped.
     */
    override fun onNavigationItemReselected(item: MenuItem) {
        val noValue = NewMainActivity.NO_VALUE
        activity.onNavItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val noValue = NewMainActivity.NO_VALUE
        // Returning false keeps the tapped item from being shown as selected, as
        // NavigationBarView's selection listener defines.
        return activity.onNavItemSelected(item)
    }
}
