/*
 * Switches the app language from the main activity, but only when the requested language differs
 * from the current one. It stores the new language, disables the bottom navigation and relaunches
 * the main screen. If an APIException is thrown, it restores the previous language, re-enables
 * navigation and reports the failure only while the scope is still active.
 */
package app.ui2

import android.content.Intent
import app.util.AppHelpers
import androidx.core.view.iterator
import app.coroutines.CoroutineUtils
import app.error.APIException
import app.prefs.CryptoUtils
import app.prefs.Logging
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

suspend fun NewMainActivity.changeLanguage(scope: CoroutineScope, language: String) {
    dismissBottomSheets()
    // Choosing the current language again does nothing beyond dismissing the bottom sheets.
    if (AppHelpers.appLanguage() != language) {
        languageChanged = true
        loadingStart()
        // The previous language is captured before setAppLanguage so that the catch branch can
        // restore it.
        val lang = AppHelpers.appLanguage()
        AppHelpers.setAppLanguage(this, language)
        for (item in bottomNavigation.menu) item.isEnabled = false
        reloadRequested = true
        try {
            CryptoUtils.cachedValue = null
            // Relaunch the main screen in a fresh task
            startActivity(
                Intent(App.context, NewMainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
        } catch (e: APIException) {
            languageChanged = false
            Logging.log("CHANGE_LANG_ERR", e.localizedMessage, false)
            AppHelpers.setAppLanguage(this, lang)
            try {
                CryptoUtils.cachedValue = null
            } catch (ignored: Exception) {
            }
            for (item in bottomNavigation.menu) item.isEnabled = true
            if (CoroutineUtils.isActive(scope.coroutineContext))
                onLoadFailure(e)
        }
    }
}
