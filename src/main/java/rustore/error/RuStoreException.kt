/*
 * Unchecked exception that carries a RuStore error message and is open so that specific error
 * types can extend it.
 */
package rustore.error

internal open class RuStoreException(message: String) : RuntimeException(message)
