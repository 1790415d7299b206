/*
 * Maps a numeric RuStore error code to an exception message. Codes 1 to 8 each have their own
 * text, and every other code falls back to the application-banned message.
 */
package rustore.error

internal class RuStoreErrorType(errorCode: Int) : RuStoreException(
    when (errorCode) {
        1 -> "Connect to RuStore timeout exception"
        2 -> "RuStore not installed"
        3 -> "RuStore outdated"
        4 -> "RuStore user banned"
        5 -> "RuStore User Not Authorized"
        6 -> "Review can't be started with the passed ReviewInfo instance"
        7 -> "Review request limit reached. Review can't be called too often."
        8 -> "Review already exists."
        else -> "RuStore application banned"
    }
)
