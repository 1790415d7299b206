/*
 * Draws a row indicator for entered characters: the newest entry appears as a TextView that
 * shrinks away, and earlier positions are plain dots built by getDot. showNumber receives the new
 * entry count, compares it with dotCount to add, remove or clear children, and records the count
 * for the next call. Once the count passes maxDots the row scrolls, dropping its first child so no
 * more than maxDots children stay visible. Size, spacing and limit setters affect only dots built
 * afterwards, so they should be called before entries are shown.
 */
package ru.cyvezo.transport.utils.padHelper;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import dots.DotAnimationListener;

import ru.cyvezo.transport.App;
import ru.cyvezo.transport.R;

public class IndicatorDots extends LinearLayout {
    private static final int DEFAULT_ANIMATION_DURATION = 200;
    public final int dotDrawable;
    /**
     * The count the children currently reflect; showNumber adds when the new count is higher and
     * removes otherwise.
     */
    public int dotCount;
    public int diameter;
    public int indicatorType;
    public int maxDots;
    public int numSize;
    public int spacing;
    public final Typeface typeface;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public static View obtainDot(IndicatorDots indicatorDots) {
        return indicatorDots.getDot();
    }

    private View getDot() {
        View view = new View(getContext());
        view.setBackgroundResource(this.dotDrawable);
        int size = this.diameter;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        int margin = this.spacing;
        // The bottom margin is 0.45 × numSize, for example 18 px with the default 40, lifting the
        // dot above the text baseline; 81 is Gravity.BOTTOM | CENTER_HORIZONTAL.
        layoutParams.setMargins(margin, 0, margin, (int) (this.numSize * 0.45d));
        layoutParams.gravity = 81;
        view.setLayoutParams(layoutParams);
        return view;
    }

    public final ScaleAnimation createShrinkAnimation(int position) {
        // Scales from full size to zero around the view's own centre; the 300 ms offset keeps the
        // character visible before the 200 ms shrink.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.5f, 1, 0.5f);
        scaleAnimation.setDuration(200L);
        scaleAnimation.setStartOffset(300L);
        scaleAnimation.setAnimationListener(new DotAnimationListener(this, position));
        return scaleAnimation;
    }

    public final void showNumber(int count, String numText) {
        // A zero or negative count clears the row and resets the count.
        if (count <= 0) {
            removeAllViews();
            this.dotCount = 0;
            return;
        }
        // Each call adds exactly one child, so the count is expected to rise by one per call.
        if (count > this.dotCount) {
            View dot = getDot();
            TextView lvDot = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            int index;
            layoutParams.gravity = 81;
            int margin = this.spacing;
            layoutParams.setMargins(margin, 0, margin, 0);
            lvDot.setTypeface(this.typeface);
            lvDot.setLayoutParams(layoutParams);
            lvDot.setText(numText);
            App.Companion companion = App.Companion;
            int colorRes = R.color.pinpadCodeNumColor;
            lvDot.setTextColor(ContextCompat.getColor(App.Companion.getContext(), colorRes));
            lvDot.setIncludeFontPadding(false);
            lvDot.setSingleLine();
            // Unit 0 is pixels, so numSize is a pixel size.
            lvDot.setTextSize(0, this.numSize);
            lvDot.setPadding(0, 0, 0, 0);
            int max = this.maxDots;
            // Example with maxDots 5 going from count 5 to 6: children d d d d t lose index 0, the
            // old text at index 3 becomes a dot, and the new text is added at index 4, keeping
            // five children.
            if (count > max) {
                removeViewAt(0);
                if (max - 2 > 0) {
                    removeViewAt(max - 2);
                    addView(dot, this.maxDots - 2);
                }
                lvDot.startAnimation(createShrinkAnimation(this.maxDots - 1));
                index = this.maxDots - 1;
            } else {
                // Example for count 3: child 1, the previous text, is swapped for a dot and the
                // new text goes at index 2.
                int previousIndex = count - 2;
                if (previousIndex >= 0) {
                    removeViewAt(previousIndex);
                    addView(getDot(), previousIndex);
                }
                int lastIndex = count - 1;
                lvDot.startAnimation(createShrinkAnimation(lastIndex));
                index = lastIndex;
            }
            addView(lvDot, index);
        } else {
            int max = this.maxDots;
            // When the count is at or above the limit, the last child is removed and a dot is
            // added at the front so the row keeps maxDots children; below the limit the child at
            // index count, the last one, is removed.
            if (count >= max) {
                removeViewAt(max - 1);
                addView(getDot(), 0);
            } else {
                removeViewAt(count);
            }
        }
        this.dotCount = count;
    }

    public int getIndicatorType() {
        return this.indicatorType;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any non-zero type requests a fresh layout pass once the view is attached.
        if (this.indicatorType != 0) {
            getLayoutParams();
            requestLayout();
        }
    }

    public void setDiameter(int diameter) {
        this.diameter = diameter;
    }

    public void setIndicatorType(int indicatorType) {
        this.indicatorType = indicatorType;
        removeAllViews();
        getContext();
        // Type 2 animates child changes over 200 ms with no delay for appearing children
        // (transition type 2 is APPEARING).
        if (this.indicatorType == 2) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(200L);
            layoutTransition.setStartDelay(2, 0L);
            setLayoutTransition(layoutTransition);
        }
    }

    public void setMaxDots(int maxDots) {
        this.maxDots = maxDots;
    }

    public void setNumSize(int numSize) {
        this.numSize = numSize;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public IndicatorDots(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public IndicatorDots(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        App.Companion companion = App.Companion;
        // The font is loaded through the application context, not this view's context.
        this.typeface = ResourcesCompat.getFont(App.Companion.getContext(), R.font.opensans_regular);
        // Defaults are in pixels: at most 5 positions, 40 px text, and 12 px dots with 12 px side
        // margins.
        this.maxDots = 5;
        this.numSize = 40;
        this.diameter = 12;
        this.spacing = 12;
        this.indicatorType = 1;
        this.dotDrawable = R.drawable.pinpad_dot;
    }
}
