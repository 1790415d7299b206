package app.swipe

/**
 * A view holder that reacts when a drag or swipe picks it up and when it is let go.
 */
interface SwipeHolder {
    fun onSwipeSelected()
    fun onSwipeCleared()
}
