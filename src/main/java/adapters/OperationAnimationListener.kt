/*
 * Counts finished row animations on the given OperationsAdapter, which shortens the start delay of
 * rows bound later.
 */
package adapters

import android.view.animation.Animation

class OperationAnimationListener(val adapter: OperationsAdapter) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) { adapter.finishedAnimations++ }
    override fun onAnimationRepeat(animation: Animation) {}
}
