package mapping

/**
 * Maps a client object to a result; the callbacks that implement it apply their action to the
 * client handed in.
 */
interface MappingFunction<T, R> {
    fun apply(client: T): R
}
