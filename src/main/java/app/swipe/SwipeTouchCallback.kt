/*
 * Lets users drag RecyclerView rows up and down and swipe them sideways, asking SwipeCallbacks
 * which positions may do what. ItemTouchHelper first calls getMovementFlags to set a row's allowed
 * moves. It then calls onMove for each drag step and onChildDraw while a swipe is in progress.
 * onSwiped passes the final position to onSwipeLeft or onSwipeRight. Rows that are SwipeHolder get
 * onSwipeSelected when picked up and onSwipeCleared when released.
 */
package app.swipe

import android.content.Context
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import ru.ps55.omka.R
import swipe.ItemSwipeState
import swipe.render
import kotlin.math.abs

/**
 * Класс обработчика свайпов. Позволяет перетаскивать ячейки и смахивать их в разные стороны.
 *
 * @property callbacks Объект интерфейса [SwipeCallbacks], через который обрабатываются перемещения и свайпы ячеек.
 * @property context Контекст. Необходим для использования системных метод наподобие [ContextCompat.getColor()].
 */
class SwipeTouchCallback(private val callbacks: SwipeCallbacks, private val context: Context) :
    ItemTouchHelper.Callback() {
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        // The row's alpha is restored because onChildDraw fades it during a swipe.
        viewHolder.itemView.alpha = ALPHA_FULL

        if (viewHolder is SwipeHolder) {
            viewHolder.onSwipeCleared()
        }
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // The selection is cleared each time ItemTouchHelper queries the flags for a row.
        callbacks.clearSelection()
        // Pinned rows can be neither dragged nor swiped.
        if (callbacks.getPinnedPositions().contains(viewHolder.absoluteAdapterPosition)) return 0
        // isSwipeable here decides only whether vertical dragging is allowed.
        val dragFlags: Int = if (!callbacks.isSwipeable(viewHolder.absoluteAdapterPosition)) 0 else ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // When a filter is active, rows outside the filtered list swipe both ways, and the rest
        // swipe only to START. With filtered [2,3], position 5 gets START or END, while position 2
        // gets START only.
        val swipeFlags: Int = if (callbacks.getFixedPositions().contains(viewHolder.absoluteAdapterPosition)) 0
        else if (callbacks.hasFilter() && !callbacks.getFilteredPositions().contains(viewHolder.absoluteAdapterPosition)) ItemTouchHelper.START or ItemTouchHelper.END
        else ItemTouchHelper.START
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    /**
     * isSwipeable called with null acts as the global switch for long-press dragging.
     */
    override fun isLongPressDragEnabled() = callbacks.isSwipeable(null)

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Only swipes get the custom drawing, and drags fall through to the default.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            ItemSwipeState(c, recyclerView, viewHolder, dX, actionState).apply {
                iconSize = callbacks.getIconSize()
                translationX = ContextCompat.getColor(context, R.color.swipeHelperNegativeColor)
                translationY = R.drawable.ic_del_white
                offsetX = ContextCompat.getColor(context, R.color.swipeHelperEditColor)
                offsetY = R.drawable.ic_edit_white
                activePointerId = ContextCompat.getColor(recyclerView.context, android.R.color.white)
                lastPointerId = activePointerId!!
            }.render()

            // Opacity falls as the row slides. With width 400 and dX -100, alpha is 1 - 100/400 =
            // 0.75.
            val alpha = ALPHA_FULL - abs(dX) / viewHolder.itemView.width.toFloat()
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, holderTarget: RecyclerView.ViewHolder): Boolean {
        // Rows of different view types never swap places.
        if (source.itemViewType != holderTarget.itemViewType) return false

        val sourcePosition = source.absoluteAdapterPosition
        val targetPosition = holderTarget.absoluteAdapterPosition

        // ItemTouchHelper treats true as a completed move, so canMove decides whether the reorder
        // counts.
        return callbacks.canMove(sourcePosition, targetPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // When released, this is called with IDLE and often a null holder, so the check skips
        // both.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is SwipeHolder) {
            viewHolder.onSwipeSelected()
        }
    }

    fun d() { }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Only START and END are handled, and any other direction value is ignored.
        if (direction == ItemTouchHelper.START) {
            callbacks.onSwipeLeft(viewHolder.absoluteAdapterPosition)
        }
        if (direction == ItemTouchHelper.END) {
            callbacks.onSwipeRight(viewHolder.absoluteAdapterPosition)
        }
    }

    companion object {
        /** Float от 0.0 до 1.0. Представляет невидимость(0.0) или видимость(1.0). */
        const val ALPHA_FULL = 1.0f
    }
}
