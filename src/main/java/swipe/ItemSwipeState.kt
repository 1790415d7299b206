/*
 * Holds the drawing context of a RecyclerView item being swiped: the canvas, list, item, threshold
 * and action state. It also holds mutable fields for icon size, swipe flags, translation, offsets
 * and pointer ids, which callers update while the swipe is drawn.
 */
package swipe

import android.graphics.Canvas
import android.graphics.Typeface
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView

class ItemSwipeState(
    val canvas: Canvas,
    val recyclerView: RecyclerView,
    val viewHolder: RecyclerView.ViewHolder,
    val threshold: Float,
    val actionState: Int
) {

    /**
     * The icon size is 16 dp converted to pixels for the list's screen. At density 2.0 it is 32,
     * and a fractional result is truncated by toInt.
     */
    var iconSize: Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        16f,
        recyclerView.context.resources.displayMetrics
    ).toInt()
    var swipeFlags: Int = 0
    var translationX: Int = 0
    var translationY: Int? = null
    var offsetX: Int = 0
    var offsetY: Int = 0
    var activePointerId: Int? = null
    var lastPointerId: Int = 0

    init {
        val typeface = Typeface.SANS_SERIF
    }

}
