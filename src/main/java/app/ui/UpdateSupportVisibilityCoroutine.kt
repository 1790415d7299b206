package app.ui

import ru.cyvezo.transport.fragment.FaqFragmentViewModel
import app.prefs.FeatureFlags

fun UpdateSupportVisibilityCoroutine(model: FaqFragmentViewModel) {
    val mutable = model.selectedTab
    // 0 and 8 match View.VISIBLE and View.GONE.
    mutable.setValue(if (FeatureFlags.isFeedbackEnabled()) 0 else 8)

    return
}
