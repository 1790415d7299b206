package app.sdk.queue

import definitions.DefinitionParameters

/**
 * Adds a [DefinitionParameters] instance at the very front of the holder's queue.
 */
class AddFirstAction(
    val holder: LayerWriter,
    val item: DefinitionParameters,
) : () -> Unit {

    override fun invoke() {
        val queue = holder.queue

        queue.ensureCapacity(queue.size + 1)

        // Step the head back one slot, wrapping to the end of the buffer.
        var head = queue.head
        // With head 0 and a buffer of 8, the new head is 7. Otherwise it is head - 1.
        if (head == 0) head = queue.buffer.size
        head--
        queue.head = head
        queue.buffer[head] = item
        queue.size++
    }
}
