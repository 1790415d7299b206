/*
 * Animation callback whose start and end overrides only forward the drawable to the base
 * implementation, adding no behavior.
 */
package app.ui2

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat

class AnimationCallbackAdapter : Animatable2Compat.AnimationCallback() {
	override fun onAnimationEnd (drawable: Drawable?) {
		super.onAnimationEnd(drawable)
	}


	override fun onAnimationStart (drawable: Drawable?) {
		super.onAnimationStart(drawable)
	}

}
