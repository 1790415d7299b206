package app.ui2

import android.view.View
import kotlinx.coroutines.CoroutineScope
import ru.ps55.omka.R

/**
 * Hides both dot rows of the splash screen once its data preparation is complete (offline), and
 * shows the button that goes on offline.
 */
class PrepareDataCompleteCoroutine(private val splash: SplashFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        splash.dotsFront.visibility = View.INVISIBLE
        splash.dotsBack.visibility = View.INVISIBLE
        splash.view?.findViewById<View>(R.id.offlineButton)?.visibility = View.VISIBLE
    }
}
