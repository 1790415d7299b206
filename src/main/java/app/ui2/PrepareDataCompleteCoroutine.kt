package app.ui2

import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Hides both dot rows of the splash screen once its data preparation is complete.
 */
class PrepareDataCompleteCoroutine(private val splash: SplashFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        splash.dotsFront.visibility = View.INVISIBLE
        splash.dotsBack.visibility = View.INVISIBLE
    }
}
