/*
 * Writes View.VISIBLE into selectedTab when the feedback flag is enabled, otherwise View.GONE.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.fragment.FaqFragmentViewModel
import app.prefs.FeatureFlags

fun UpdateSupportVisibilityCoroutine(model: FaqFragmentViewModel) {
    val mutable = model.selectedTab
    mutable.setValue(if (FeatureFlags.isFeedbackEnabled()) View.VISIBLE else View.GONE)

    return
}
