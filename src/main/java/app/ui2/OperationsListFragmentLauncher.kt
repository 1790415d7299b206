/*
 * Shows the operations history in the main activity's content container, filtered by query when
 * one is given. launch has two paths. If a history fragment exists but is hidden behind a visible
 * operation details fragment, it hides the details and shows the kept list without reloading.
 * Otherwise it starts loading, builds a new OperationListFragment and puts it into the container.
 * Both paths set the same toolbar title and turn on the up arrow only for a non-empty query.
 */
package app.ui2

import android.view.View
import app.coroutines.CoroutineUtils
import app.ui.OperationListFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import java.util.regex.Pattern

class OperationsListFragmentLauncher(private val scope: CoroutineScope, private val activity: NewMainActivity, private val query: String?) {

    fun launch() {
        activity.hideSnackbar()
        activity.setToolbarType(activity.toolbarTypeMain, null)
        activity.blueBG.visibility = View.GONE

        activity.dismissBottomSheets()

        // если список операций уже создан и скрыт, то его не перезагружаем, а просто скрываем один фрагмент и показываем другой
        if (null != activity.operationsHistoryFragment && activity.operationsHistoryFragment!!.isHidden && null != activity.operationFragment &&
            activity.operationFragment!!.isVisible) {
            // Any failure on this path is ignored. loadingStart is not called here because nothing
            // is loaded.
            try {
                with(activity.supportFragmentManager.beginTransaction()) {
                    setCustomAnimations(R.anim.fragment_transition_without_anim, R.anim.fragment_transition_slide_in_right)
                    hide(activity.operationFragment!!)
                    show(activity.operationsHistoryFragment!!)
                    commit()
                }
                activity.setHomeAsUpEnabled(!query.isNullOrEmpty())
                if (query.isNullOrEmpty()){
                    @Suppress("DEPRECATION")
                    NewMainActivity.updateToolbarTitle(
                            activity.getString(R.string.appBarTitleOperationsHistory),null, activity,false)
                } else {
                    // The subtitle is the query with a space after each run of three characters,
                    // so "1234567" becomes "123 456 7".
                    @Suppress("DEPRECATION")
                    NewMainActivity.updateToolbarTitle(
                            activity.getString(R.string.appBarTitleOperationsHistory),
                            Pattern.compile("...").matcher(query).replaceAll("$0 "), activity,false)
                }

            } catch (e: Exception) {
            }

        } else {
            activity.loadingStart()
            try {
                // If the list cannot be built, the error is reported while the scope is active and
                // nothing is committed.
                activity.operationsHistoryFragment = OperationListFragment(query)
            } catch (e: Exception) {
                if (CoroutineUtils.isActive(scope.coroutineContext)) {
                    activity.onLoadFailure(e)
                }
                return
            }
            try {
                with(activity.supportFragmentManager.beginTransaction()) {
                    replace(R.id.content, activity.operationsHistoryFragment!!, "operations_list_fragment")
                    commit()
                }
                activity.setHomeAsUpEnabled(!query.isNullOrEmpty())
                if (query.isNullOrEmpty()){
                    @Suppress("DEPRECATION")
                    NewMainActivity.updateToolbarTitle(
                            activity.getString(R.string.appBarTitleOperationsHistory),null, activity,false)
                } else {
                    // The subtitle is built the same way as in the swap path above.
                    @Suppress("DEPRECATION")
                    NewMainActivity.updateToolbarTitle(
                            activity.getString(R.string.appBarTitleOperationsHistory),
                            Pattern.compile("...").matcher(query).replaceAll("$0 "), activity,false)
                }
            } catch (e: Exception) {
                if (CoroutineUtils.isActive(scope.coroutineContext)) {
                    activity.onLoadFailure(e)
                }
            }

        }
    }
}
