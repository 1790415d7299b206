/*
 * Polls connectivity every ten seconds for as long as viewModel.isInitial stays true, and posts
 * each result to viewModel.isConnected. In each round it first asks the system ConnectivityManager
 * whether the active network has validated internet access. Only if it has does it make a server
 * request through viewModel.cityExport, and true is posted only when that request also returns
 * without an exception. invoke sets isInitial to true on entry, so the loop ends only when other
 * code clears it.
 */
package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.util.AppHelpers
import app.prefs.Logging as Logger
import kotlinx.coroutines.delay
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.ServerConnectViewModel

class ConnectionCheckContinuation(private val viewModel: ServerConnectViewModel) {

    suspend operator fun invoke() {
        viewModel.isInitial = true

        while (viewModel.isInitial) {
            try {
                // While isChecking is set, the round posts nothing, but the ten-second delay still
                // applies.
                if (!viewModel.isChecking) {
                    var hasActiveInternet = false

                    try {
                        val context = App.state.getContext()
                        val connectivityManager = context.getSystemService(
                            Context.CONNECTIVITY_SERVICE
                        ) as ConnectivityManager

                        val currentNetwork = connectivityManager.activeNetwork
                        val caps = connectivityManager.getNetworkCapabilities(currentNetwork)

                        // INTERNET alone only says the network claims internet access; VALIDATED
                        // means the system confirmed it works. A null caps, as when there is no
                        // active network, counts as offline.
                        if (caps != null &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            hasActiveInternet = true
                        }
                    } catch (e: Exception) {
                        Logger.log("INTERNET CHECK", "EXCEPTION", false)
                    }

                    if (hasActiveInternet) {
                        try {
                            // Запрос к серверу: успех означает, что соединение есть
                            viewModel.cityExport.getMap().clearMapData(AppHelpers.appLanguage())
                            // postValue is used because this suspend function may run off the main
                            // thread.
                            viewModel.isConnected.postValue(true)
                        } catch (e: Exception) {
                            viewModel.isConnected.postValue(false)
                        }
                    } else {
                        viewModel.isConnected.postValue(false)
                    }
                }
            } catch (e: Exception) {}

            delay(10000) // Проверка каждые 10 сек
        }
    }
}
