/*
 * Opens the details screen for one operation in the main activity. launch clears leftover UI,
 * starts loading, replaces the content container with a new OperationInfoFragment and sets the
 * toolbar title. The fragment is kept in activity.operationFragment, which
 * OperationsListFragmentLauncher checks before deciding whether to reload the list.
 */
package app.ui2

import android.view.View
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.prefs.FeatureFlags
import app.ui.OperationInfoFragment
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

class OperationFragmentLauncher(private val scope: CoroutineScope, private val activity: NewMainActivity,
                                private val operationId: Int, private val enabled: Boolean) {
    fun launch() {
        activity.hideSnackbar()
        activity.setToolbarType(activity.toolbarTypeMain, null)
        activity.blueBG.visibility = View.GONE

        activity.loadingStart()

        // сворачиваем боковое меню, если оно развёрнуто
        activity.drawerBottomSheet?.let { if (it.isVisible) it.dismiss() }

        // "откатываемся" на главный тулбар
        try {
            // Any exception from the toolbar reset is ignored, so the fragment still opens.
            activity.resetToolbarAsync()
        } catch (_: Exception) {}

        activity.dismissBottomSheets()

        // Открываем фрагмент
        try {
            activity.operationFragment = OperationInfoFragment(operationId,null,null, enabled)
            with(activity.supportFragmentManager.beginTransaction()){
                replace(R.id.content, activity.operationFragment!!, "operation_fragment")
                commit()
            }

            activity.setHomeAsUpEnabled(true)
            @Suppress("DEPRECATION")
            val t1 = activity.getString(R.string.appBarTitleOperation)
            @Suppress("DEPRECATION")
            val t2 = String.format(activity.getString(R.string.appbarSubtitleOperation), operationId)
            NewMainActivity.updateToolbarTitle(t1, t2, activity,false)
        } catch (e: Exception) {
            // Status code 7 is not shown as an error. The user goes to the card screen when card
            // or NFC mode is on and NFC is allowed, and to the home tab otherwise.
            if (e is APIException && e.statusCode == 7) {
                if ((FeatureFlags.hasCardMode0() || FeatureFlags.hasNfcMode1()) && FeatureFlags.isNfcAllowed()) {
                    activity.goToCardOrHome()
                } else {
                    activity.selectHomeTab()
                }
            } else {
                // Other errors are reported only while the scope is still active, so a cancelled
                // launch shows nothing.
                if (CoroutineUtils.isActive(scope.coroutineContext)) {
                    activity.onLoadFailure(e)
                }
            }
        }
    }
}
