/*
 * Runs as a WorkManager coroutine worker that, when the device has a validated internet
 * connection, refreshes the user's cards, syncs the card ids passed in its input data, and sets
 * and then clears their loaded marks in App.state. After that it records the time of this
 * background check and sends widget updates, whether or not it was online. Each stage sits in its
 * own try block, so one that throws does not stop the later stages. Shared state lives in
 * App.state, App.loadedCardIds and SharedPreferences, and the worker reports success on every
 * path.
 */
package ru.cyvezo.transport.workmanager

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import api.helpers.SessionHelper
import app.prefs.CryptoUtils
import app.prefs.Logging
import app.prefs.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.utils.SettingsKeys
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class VirtualCardStatusWorkManager(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    val tag = "VirtualCardStatusWorkManager"

    lateinit var dataStore: SessionHelper
    lateinit var cityExport: WorkerProvider

    /**
     * Read once at construction from the "cards" input array; a missing key or any exception gives
     * an empty array, and then both card loops do nothing.
     */
    val cardIds: Array<String> = (try {
        inputData.getStringArray("cards") ?: arrayOf()
    } catch (ignore: Exception) {
        arrayOf()
    })

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        /*
            Check for a validated internet connection
         */
        var isConnected = false
        try {
            val context = App.state.context
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities: NetworkCapabilities? = cm.getNetworkCapabilities(cm.activeNetwork)
            // Both INTERNET and VALIDATED are required, so a network that is not yet validated
            // counts as offline and every card step is skipped.
            isConnected =
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
        } catch (e: java.lang.Exception) {
            Logging.log("INTERNET CHECK", "EXCEPTION", false)
            isConnected = false
        }
        if (isConnected) {
            try {
                /*
                    Refresh the card list unless a local check is set
                 */
                val city = SessionStore.regionGroup
                // The prefs file is chosen per regionGroup and region; the flag defaults to false,
                // so the card refresh runs unless the flag is set.
                val v =
                    App.state.context.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(city, SessionStore.region),  Context.MODE_PRIVATE).getBoolean("virtual-card-user-local-check", false)
                if (!v) {
                    val cr = cityExport.getApiWorker().getCardManager()
                    cr.checkLocalUserCards()
                }
            } catch (e: java.lang.Exception) {
            }
            try {
                for (cardId in cardIds) {

                    /*
                        Mark cards whose last status was 200 as loaded
                     */
                    if (cityExport.getVirtualCardWorker().getCardLastStatus(cardId) == 200) {
                        App.state.markCardLoaded(cardId)
                    }
                }
                Logging.logQuiet(tag, "doWork: start")

                /*
                    Перезагружаем сессию
                 */if (CryptoUtils.cachedValue == null || CryptoUtils.secretKey == null) {
                    cityExport.cardWorker.checkSession()
                }
                // Every id from the input is synced, not just the ones marked loaded.
                cityExport.getApiWorker().getCardManager().syncCards(cardIds.toList())
            } catch (e: java.lang.Exception) {
            }
            try {
                for (cardId in cardIds) {

                    /*
                        Clean locally loaded cards
                     */synchronized(App.state) {
                        try {
                            App.loadedCardIds.remove(cardId)
                        } catch (ignore: Exception) {
                        }
                    }
                }
            } catch (ignore: Exception) {
            }
        }
        try {
            // Runs even when offline, so the timestamp is updated on every run.
            updateBackgroundCheck(this@VirtualCardStatusWorkManager)
        } catch (ignore: Exception) {
        }
        try {
            App.state.sendWidgetUpdates()
        } catch (ignore: java.lang.Exception) {
        }
        Result.Success()
    }

    companion object {
        /*
    Проверяем когда последний раз была фоновая проверка
     */
        fun updateBackgroundCheck(cardStatusWorkManager: VirtualCardStatusWorkManager) {
            // Reads the previous timestamp before it is overwritten; the default 0 means no
            // earlier check, so no warning is raised.
            val lastBackgroundCheck: Long = App.state.context.getSharedPreferences("settings",  Context.MODE_PRIVATE).getLong("virtual-card-last-background-check", 0)
            val checkTime = System.currentTimeMillis()
            val time: Long = System.currentTimeMillis()
            val editor: SharedPreferences.Editor = App.state.context.getSharedPreferences("settings",  Context.MODE_PRIVATE).edit()
            editor.putLong("virtual-card-last-background-check", time)
            editor.commit()
            if (lastBackgroundCheck > 0) {
                // 150 minutes is 9,000,000 ms, so a previous check 10,000,000 ms ago sets the
                // warning. abs also catches a clock that moved backwards, and this method only
                // ever sets the flag to true.
                if (abs(checkTime - lastBackgroundCheck) >= TimeUnit.MINUTES.toMillis(150)) {
                    val editor: SharedPreferences.Editor = App.state.context.getSharedPreferences("settings",  Context.MODE_PRIVATE).edit()
                    editor.putBoolean("virtual-card-background-warning-required", true)
                    editor.commit()
                }
            }
        }
    }
}
