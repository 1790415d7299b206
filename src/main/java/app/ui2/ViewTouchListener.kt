package app.ui2

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import adapters.FavoriteCardsAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Touch on a list item's drag handle. Kind 1 (the favourite cards list): pressing the handle hands
 * the item's holder to the adapter's drag-start listener, so the drag begins at once. The touch is
 * not consumed, so the handle's click listener still runs.
 */
class ViewTouchListener(
    private val kind: Int,
    private val adapter: FavoriteCardsAdapter,
    private val holder: RecyclerView.ViewHolder
) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (kind == 1 && event.actionMasked == MotionEvent.ACTION_DOWN) {
            adapter.dragStartListener.onHolderBound(holder)
        }
        return false
    }
}
