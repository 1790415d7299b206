package app.sdk.queue

import definitions.DefinitionParameters

/**
 * Removes and returns the first [DefinitionParameters] instance from the holder's queue,
 * or `null` if the queue is empty.
 */
class RemoveFirstAction(
    val holder: LayerWriter,
) : () -> DefinitionParameters? {

    override fun invoke(): DefinitionParameters? {
        val queue = holder.queue
        // An empty queue gives null here instead of reaching removeFirst.
        return if (queue.isEmpty()) {
            null
        } else {
            queue.removeFirst()
        }
    }
}
