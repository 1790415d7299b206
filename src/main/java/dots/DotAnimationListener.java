/*
 * Swaps a dot for a fresh one from IndicatorDots.obtainDot when its animation ends, at the same
 * child index; the start and repeat callbacks do nothing.
 */
package dots;

import android.view.animation.Animation;

import ru.cyvezo.transport.utils.padHelper.IndicatorDots;

/**
 * Ends the shrink of a freshly entered digit: the digit at position becomes a plain dot.
 */
public final class DotAnimationListener implements Animation.AnimationListener {
    private final IndicatorDots dots;
    private final int position;

    public DotAnimationListener(IndicatorDots dots, int position) {
        this.dots = dots;
        this.position = position;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The bound check skips the swap once the row has shrunk below position, e.g. position 3
        // when only 3 dots remain.
        if (position < dots.getChildCount()) {
            dots.removeViewAt(position);
            dots.addView(IndicatorDots.obtainDot(dots), position);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
