/*
 * Lists the position queries and actions that SwipeTouchCallback asks of its host: which rows are
 * pinned, fixed or filtered, and what happens on a swipe.
 */
package app.swipe

interface SwipeCallbacks {
    fun getFilteredPositions(): List<Int>
    fun getPinnedPositions(): List<Int>
    fun getFixedPositions(): List<Int>
    fun getIconSize(): Int
    fun clearSelection()
    fun hasFilter(): Boolean
    fun isSwipeable(position: Int?): Boolean
    fun canMove(fromPosition: Int, toPosition: Int): Boolean
    fun onSwipeLeft(position: Int)
    fun onSwipeRight(position: Int)
}
