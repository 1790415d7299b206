package ru.cyvezo.transport.utils

import androidx.recyclerview.widget.RecyclerView

/**
 * Lays items out in one horizontal row. With useLooper on, the row repeats endlessly in both
 * directions (the first item follows the last); with it off, it stops at both ends.
 */
class LooperLayoutManager : RecyclerView.LayoutManager() {
    var useLooper = true

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun canScrollHorizontally(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        if (itemCount == 0) return
        var left = paddingLeft
        var position = 0
        while (left < width - paddingRight && position < itemCount) {
            left = addItem(recycler, position, left, false)
            position++
        }
    }

    // Adds the item at position with its left (or, in front, its right) edge at edge; returns the
    // far edge.
    private fun addItem(recycler: RecyclerView.Recycler, position: Int, edge: Int, inFront: Boolean): Int {
        val view = recycler.getViewForPosition(position)
        if (inFront) addView(view, 0) else addView(view)
        measureChildWithMargins(view, 0, 0)
        val itemWidth = getDecoratedMeasuredWidth(view)
        val itemHeight = getDecoratedMeasuredHeight(view)
        val left = if (inFront) edge - itemWidth else edge
        layoutDecorated(view, left, paddingTop, left + itemWidth, paddingTop + itemHeight)
        return if (inFront) left else left + itemWidth
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0 || dx == 0) return 0
        var scrolled = dx
        if (dx > 0) {
            // Fill on the right until the new space is covered.
            var last = getChildAt(childCount - 1)!!
            while (getDecoratedRight(last) - dx < width - paddingRight) {
                var next = getPosition(last) + 1
                if (next >= itemCount) {
                    if (!useLooper) break
                    next = 0
                }
                addItem(recycler, next, getDecoratedRight(last), false)
                last = getChildAt(childCount - 1)!!
            }
            if (!useLooper) scrolled = minOf(dx, maxOf(0, getDecoratedRight(last) - (width - paddingRight)))
        } else {
            var first = getChildAt(0)!!
            while (getDecoratedLeft(first) - dx > paddingLeft) {
                var previous = getPosition(first) - 1
                if (previous < 0) {
                    if (!useLooper) break
                    previous = itemCount - 1
                }
                addItem(recycler, previous, getDecoratedLeft(first), true)
                first = getChildAt(0)!!
            }
            if (!useLooper) scrolled = maxOf(dx, minOf(0, getDecoratedLeft(first) - paddingLeft))
        }
        offsetChildrenHorizontal(-scrolled)
        // Items that left the screen go back to the recycler.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)!!
            if (getDecoratedRight(child) < 0 || getDecoratedLeft(child) > width) removeAndRecycleView(child, recycler)
        }
        return scrolled
    }
}
