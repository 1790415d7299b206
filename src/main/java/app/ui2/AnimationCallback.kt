/*
 * Animation listener for Animatable2Compat drawables whose start and end handlers only forward to
 * the base class and add no behavior.
 */
package app.ui2

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

class AnimationCallback : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        super.onAnimationEnd(drawable)
    }

    override fun onAnimationStart(drawable: Drawable?) {
        super.onAnimationStart(drawable)
    }
}
