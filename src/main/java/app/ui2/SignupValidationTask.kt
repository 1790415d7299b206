package app.ui2

import app.prefs.SessionStore
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * Runs on the city step when region data starts or stops loading: the way back to the region
 * step is offered only to an unregistered session when several regions exist.
 */
class SignupValidationTask(private val fragment: SignupFragment, private val hasSeveralRegions: Boolean) {
    operator fun invoke() {
        (fragment.activity as NewMainActivity).setHomeAsUpEnabled(SessionStore.isUnregistered(false) && hasSeveralRegions)
    }
}
