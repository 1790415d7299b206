package app.sdk.queue

/**
 * Clears all pending items from the holder's queue.
 */
class ClearAction(
    val holder: LayerWriter,
) : () -> Unit {

    override fun invoke() {
        // This acts on whatever holder.queue returns at call time.
        holder.queue.clear()
    }
}
