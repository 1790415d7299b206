/*
 * Listens to the PIN error animation and, when it ends, posts a PinStateRunnable with mode 3 to
 * the error image view's message queue.
 */
package app.ui2

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

class PinErrorAnimationListener(
    private val pinFragment: PinPadFragment
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        super.onAnimationEnd(drawable)
        pinFragment.errorImageView.post(PinStateRunnable(mode = 3, screen = pinFragment))
    }

    override fun onAnimationStart(drawable: Drawable?) {
        super.onAnimationStart(drawable)
    }
}
