/*
 * Does the same two-step profile lookup as the widget preload and logs both the profile id and the
 * profile; a null cardCode throws at the !! before anything is fetched.
 */
package app.ui2

import app.prefs.Logging
import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.virtualcard.CardProfile

internal suspend fun finishWidgetConfigCoroutine(
    activity: CardWidgetShortcutConfigureActivity,
    cardCode: String?,
    profile: Ref.ObjectRef<CardProfile?>
) {
    val cardProfileInfo = activity.cardWorker.getCardProfileInfo(cardCode!!)
    Logging.logger.log("CWIDGET", "profileId = $cardProfileInfo", false)
    profile.element = activity.cardWorker.getCardProfile(cardProfileInfo)
    Logging.logger.log("CWIDGET", "profile = ${profile.element}", false)
}
