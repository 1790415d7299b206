/*
 * Suspending helper that looks up profile info for the given id through the activity's card
 * worker, builds a CardProfile from it and stores it in profileHolder for the caller; a null
 * profileId throws.
 */
package app.ui2

import app.prefs.Logging
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.virtualcard.CardProfile

internal suspend fun loadCardProfileForWidget(
    activity: CardWidgetConfigureActivity,
    profileId: String?,
    profileHolder: Ref.ObjectRef<CardProfile>,
) {
    // 1. get profileId
    val info = activity.cardWorker.getCardProfileInfo(profileId!!)
    Logging.log("CWIDGET", "profileId = $info", false)

    // 2. build CardProfile from profileId
    profileHolder.element = activity.cardWorker.getCardProfile(info)
    Logging.log("CWIDGET", "profile = ${profileHolder.element}", false)
}
