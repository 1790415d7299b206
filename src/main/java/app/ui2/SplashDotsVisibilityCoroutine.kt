/*
 * Makes both splash dot layers, front and back, visible when run.
 */
package app.ui2

import android.view.View

internal class SplashDotsVisibilityCoroutine(private val splashFragment: SplashFragment) {

    fun run() {
        splashFragment.dotsFront.visibility = View.VISIBLE
        splashFragment.dotsBack.visibility = View.VISIBLE
    }

}
