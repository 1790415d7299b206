/*
 * Runs one of two layout adjustments on a balance fragment, chosen by the kind given at
 * construction.
 */
package app.ui

import androidx.constraintlayout.widget.ConstraintLayout
import ru.ps55.omka.R

class LayoutRunnable(private val kind: Int, private val owner: CardBalanceFragment) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val params = owner.sectorScroller.getLayoutParams()
                val icons = owner.sectorIconsStack
                // Kind 0 sizes the scroller to the measured width of the first icon. It needs the
                // icon stack to have been measured and to hold at least one child.
                params.width = icons.getChildAt(0).measuredWidth
                owner.sectorScroller.requestLayout()
            }
            else -> {
                try {
                    val bottom = owner.balancePager.getBottom()
                    val anchorBottom = owner.bottomGround.bottom
                    if (bottom < anchorBottom) {
                        // stretch the pager down to the bottom ground
                        val params = owner.balancePager.getLayoutParams() as ConstraintLayout.LayoutParams
                        params.bottomToBottom = R.id.bottomGround
                        // A height of 0 means match constraints, so the pager fills down to its
                        // new anchor.
                        params.height = 0
                        owner.balancePager.setLayoutParams(params)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
