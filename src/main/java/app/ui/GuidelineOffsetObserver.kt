package app.ui

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer

/**
 * Observer that applies each received value as the guide percent of a description guideline.
 * [kind] tells which screen registered it; every kind does the same work.
 */
class GuidelineOffsetObserver(
    private val guideline: Guideline,
    private val kind: Int
) : Observer<Any?> {

    /**
     * Any value that is not a Float, including null, throws ClassCastException; the guideline must
     * sit inside a ConstraintLayout or the params cast fails too.
     */
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val offset = value as Float
                val p = guideline.layoutParams as ConstraintLayout.LayoutParams
                p.guidePercent = offset
                // Reassigning the params marks the view for a new layout pass with the changed
                // percent.
                guideline.layoutParams = p
                guideline.requestLayout()
            }
            1 -> {
                val offset = value as Float
                val p = guideline.layoutParams as ConstraintLayout.LayoutParams
                p.guidePercent = offset
                guideline.layoutParams = p
                guideline.requestLayout()
            }
            else -> {
                val offset = value as Float
                val p = guideline.layoutParams as ConstraintLayout.LayoutParams
                p.guidePercent = offset
                guideline.layoutParams = p
                guideline.requestLayout()
            }
        }
    }
}
