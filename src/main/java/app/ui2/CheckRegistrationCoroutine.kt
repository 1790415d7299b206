/*
 * Runs at startup to apply any pending data migration and then decide whether a user is
 * registered, writing the result into the splash view model's LiveData. The migration runs first,
 * and its failures are swallowed so the registration check still runs. The stored profile is
 * loaded before its user id is checked. The "siticard_settings" preferences are read only as a
 * fallback.
 */
package app.ui2

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import app.prefs.SessionStore

class CheckRegistrationCoroutine(private val model: SplashFragmentViewModel) {
    suspend fun checkRegistration() {
        // Обновляем БД в случае необходимости
        try {
            // Migration failures other than cancellation are swallowed so the authorization check
            // below still runs.
            if (model.migrationRequired.value == true) {
                try {
                    // updateMigrationState runs only when internalMigration returns without
                    // throwing.
                    model.migrationHelper.internalMigration(model.loadRegions())
                    model.updateMigrationState()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }

        SessionStore.SessionManager.loadProfile()
        var hasUser = SessionStore.SessionManager.hasUserId()
        if (!hasUser) {
            try {
                val sharedPreferences = App.state.context.getSharedPreferences(
                    "siticard_settings",
                    Context.MODE_PRIVATE
                )
                // A missing key defaults to 0, so it counts as no user, as does any id of 0 or
                // below; an exception here leaves hasUser false.
                hasUser = sharedPreferences.getLong("id", 0L) > 0
            } catch (e: Exception) {
            }
        }
        if (hasUser) {
            model.notAuthorized.value = false
        } else {
            // With no user, the migration is cancelled and its flag cleared before notAuthorized
            // is set.
            model.migrationHelper.cancelMigration()
            model.migrationRequired.value = false
            model.notAuthorized.value = true
        }
    }
}
