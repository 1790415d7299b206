package swipe

import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper

/**
 * Draws the area a swiped item uncovers: a swipe to the left (threshold < 0) gets colour
 * translationX and icon translationY tinted activePointerId at the right edge, a swipe to the right
 * gets colour offsetX and icon offsetY tinted lastPointerId at the left edge.
 */
fun ItemSwipeState.render() {
    if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || threshold == 0f) return
    val item = viewHolder.itemView
    val toLeft = threshold < 0
    val area = if (toLeft) Rect(item.right + threshold.toInt(), item.top, item.right, item.bottom)
    else Rect(item.left, item.top, item.left + threshold.toInt(), item.bottom)
    canvas.drawRect(area, Paint().apply { color = if (toLeft) translationX else offsetX })
    val iconRes = if (toLeft) translationY else offsetY
    val icon = iconRes?.let { ContextCompat.getDrawable(recyclerView.context, it) } ?: return
    val tint = if (toLeft) activePointerId else lastPointerId
    if (tint != null) icon.setTint(tint)
    // The icon sits one icon width in from the edge, centred vertically.
    val top = item.top + (item.height - iconSize) / 2
    val left = if (toLeft) item.right - 2 * iconSize else item.left + iconSize
    icon.setBounds(left, top, left + iconSize, top + iconSize)
    canvas.save()
    canvas.clipRect(area)
    icon.draw(canvas)
    canvas.restore()
}
