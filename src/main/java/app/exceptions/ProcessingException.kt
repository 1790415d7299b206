/*
 * Checked exception that carries a message and, optionally, its cause.
 */
package app.exceptions

internal class ProcessingException : Exception {
    constructor(msg: String) : super(msg)
    constructor(msg: String, e:Exception?) : super(msg, e)
}
