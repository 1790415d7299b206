/*
 * Fetches profile info for one card number through the activity's cardWorker, converts it into a
 * CardProfile and leaves that in the shared holder for the caller.
 */
package app.ui2

import kotlin.jvm.internal.Ref
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.virtualcard.CardProfile

internal class CardProfileLoader(
    private val activity: CardWidgetShortcutConfigureActivity,
    private val cardNumber: String,
    private val profileHolder: Ref.ObjectRef<CardProfile>
) {

    suspend fun load() {
        activity.cardWorker.getCardProfileInfo(cardNumber).let {
            profileHolder.element = activity.cardWorker.getCardProfile(it)
        }
    }

}
