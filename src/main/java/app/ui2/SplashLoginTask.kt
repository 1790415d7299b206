/*
 * Runs the splash login step against the shared view model in two stages. First it clears the
 * shown error and, for a known user, clears cached map data. A failure there is posted to
 * regionsState and stops the step. Then it either migrates the login, when migration is required
 * and succeeds, or checks the existing session. On success it cancels migration and resets the
 * flags. On error it either puts a ViewModelException into regionsState and keeps the session, or
 * clears the session and reloads the splash screen.
 */
package app.ui2

import app.util.AppHelpers
import app.util.ViewModelHelpers
import app.coroutines.CoroutineUtils
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.SessionStore
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import ru.cyvezo.transport.api.models.session.LoginMigration

class SplashLoginTask(private val scope: CoroutineScope, private val viewModel: SplashFragmentViewModel) {

    suspend fun login() {

        try {
            viewModel.regionsState.value = null // убираем ошибку на экране

            if (SessionStore.SessionManager.hasUserId()) {
                viewModel.cityExport.getMap().clearMapData(AppHelpers.appLanguage())
            }
        } catch (e: Exception) {
            if (CoroutineUtils.isActive(scope.coroutineContext)) {
                ViewModelHelpers.postError(e, false, viewModel.regionsState)
            }
            return
        }

        try {
            val migrationHelper = viewModel.migrationHelper
            val migrationData = viewModel.migrationRequired

            // Migration is cancelled first, so no earlier migration is still running.
            migrationHelper.cancelMigration()

            // A failed online migration counts as no migration. The result is null and
            // migrationRequired becomes false, so the session check path is tried instead.
            val streamMigrationResult: LoginMigration? = if (migrationData.value == true) try {
                migrationHelper.onlineMigration()
            } catch (_: Exception) {
                null
            } else null
            if (streamMigrationResult == null) {
                migrationData.value = false
            }

            val apiSession = viewModel.cityExport
            if (streamMigrationResult != null && SessionStore.getRegion() > 0 &&
                SessionStore.userId > 0) {
                val cardWorker = apiSession.cardWorker
                cardWorker.migrateLogin( streamMigrationResult)

                viewModel.cityExport.sessionWorker.getProfileEmail()
            } else if (migrationData.value == false && SessionStore.getRegion() > 0) {
                val cardWorker = apiSession.cardWorker
                cardWorker.checkSession()
            } else {
                // ни миграция, ни проверка сессии невозможны: сбрасываем сессию и уходим в обработку ошибки
                SessionStore.SessionManager.clearSession()
                SessionStore.ctrlMagic = null
                migrationHelper.cancelMigration()
                // With the values set above, this always ends in the catch block's session reset:
                // either the result was null and no region is stored, or migrationRequired is
                // still true.
                throw Exception()
            }

            // отменяем миграцию сессии
            viewModel.migrationHelper.cancelMigration()
            val migration = viewModel.migrationRequired
            if (migration.value == true) {
                migration.value = false
            }

            viewModel.debugFlag.setValue(false)

            return
        } catch (e: Exception) {
            // проверяем, что задача не отменена
            if (!CoroutineUtils.isActive(scope.coroutineContext)) {
                return
            }
            try {
                // отменяем миграцию сессии
                viewModel.migrationHelper.cancelMigration()

                val migrationData = viewModel.migrationRequired
                // The error is shown and the session kept only when no migration is pending and a
                // region is stored.
                if (migrationData.value != true && SessionStore.getRegion() > 0) {
                    viewModel.regionsState.value = ViewModelException(e, false)
                    return
                }

                // отменяем сессию
                SessionStore.SessionManager.clearSession()
                SessionStore.ctrlMagic = null
                migrationData.value = false

                // перезагрузим экран
                Logging.log("DEBUG_EXCEPTION", "OO((((666", false)
                // If App.currentActivity is not a NewMainActivity, the cast throws and the e2
                // handler posts the error.
                NewMainActivity.showSplash(App.currentActivity as NewMainActivity, false)

            } catch (e2: Exception) {
                // проверяем, что задача не отменена
                if (!CoroutineUtils.isActive(scope.coroutineContext)) {
                    return
                }
                ViewModelHelpers.postError(e2, false, viewModel.regionsState)
            }
        }
    }

}
