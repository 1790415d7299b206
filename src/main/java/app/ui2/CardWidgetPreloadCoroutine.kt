/*
 * Fetches a card's profile id by its card code, then the profile by that id, and hands the result
 * back through profile.element instead of returning it.
 */
package app.ui2

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.virtualcard.CardProfile

internal suspend fun preloadCardInfo(
    activity: CardWidgetConfigureActivity,
    cardCode: String,
    profile: Ref.ObjectRef<CardProfile?>
) {
    val profileId = activity.cardWorker.getCardProfileInfo(cardCode)
    profile.element = activity.cardWorker.getCardProfile(profileId)
}
