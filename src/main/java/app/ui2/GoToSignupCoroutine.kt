package app.ui2

import android.os.Handler
import android.os.Looper
import android.view.View

class GoToSignupCoroutine( private val fragment: SplashFragment) {
    operator fun invoke() {
        fragment.dotsFront.visibility = View.VISIBLE
        fragment.dotsBack.visibility = View.VISIBLE
        // Cleared so the delayed runnable treats the splash as not yet shown.
        fragment.splashShown = false
        // Action 5 of the splash runnable, run after a 3 second delay
        Handler(Looper.getMainLooper()).postDelayed(SplashRunnable(fragment, 5), 3000L)
    }
}
