/*
 * Gives the splash screen a region list fetched through RegionsHelper, plus LiveData flags read
 * from App, MigrationHelper and SessionStore. Each flag takes its value once, when the view model
 * is built. Only migrationReady can be recomputed later, through updateMigrationState.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.coroutines.cancellation.CancellationException
import api.helpers.RegionsHelper
import app.error.APIException
import app.error.ViewModelException
import app.prefs.Logging
import app.prefs.MigrationHelper
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.info.RegionsListResponseData

class SplashFragmentViewModel(
    val cityExport: WorkerProvider,
    val migrationHelper: MigrationHelper,
    val regionsHelper: RegionsHelper
) : ViewModel() {
    // Any failure, including a non-zero response status, yields an empty list.
    suspend fun loadRegions(): List<RegionItem> {
        return try {
            val resp = (regionsHelper.getRegions() as ApiResponse<RegionsListResponseData>)
            if(resp.status != 0)
                throw APIException(resp.status)
            // A null data object or a null regions field also gives an empty list; for example,
            // status 0 with null data returns an empty list.
            val regions = resp.data?.regions.orEmpty()
            regions
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
    val regionsState: MutableLiveData<ViewModelException> = MutableLiveData()

    /**
     * These flags are snapshots taken at construction, so later changes to App.debugFlag or to the
     * session do not update them.
     */
    val debugFlag = MutableLiveData(App.debugFlag)
    val trueFlag = MutableLiveData(true)
    val migrationRequired = MutableLiveData(migrationHelper.checkMigrateRequired())

    val notAuthorized = MutableLiveData(!SessionStore.SessionManager.hasUserId())

    val migrationReady = MutableLiveData(SessionStore.SessionManager.isPinSecure() && SessionStore.SessionManager.isCtrlMagicEmpty())

    fun updateMigrationState() {
        Logging.log("MIGRATION", "${SessionStore.SessionManager.isPinSecure()} || ${SessionStore.SessionManager.isCtrlMagicEmpty()}", false)
        // Assigning value rather than posting means this must run on the main thread.
        migrationReady.value = SessionStore.SessionManager.isPinSecure() && SessionStore.SessionManager.isCtrlMagicEmpty()
    }
}
