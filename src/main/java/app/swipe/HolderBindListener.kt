/*
 * Declares a callback notified when a RecyclerView holder is bound.
 */
package app.swipe

import androidx.recyclerview.widget.RecyclerView

interface HolderBindListener {
    fun onHolderBound(holder: RecyclerView.ViewHolder)
}
