package handling

/**
 * An exception passed to an [ExceptionHandler].
 */
open class HandledException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
