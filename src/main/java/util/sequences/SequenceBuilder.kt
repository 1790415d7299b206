package util.sequences

/**
 * Receiver of a sequence builder block, through which the block yields its elements.
 */
public abstract class SequenceBuilder<in T> {
    /**
     * Suspends the builder block until the consumer asks for the next element.
     */
    public abstract suspend fun yield(value: T)
}
