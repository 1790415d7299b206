/*
 * Checked exception that carries only a message describing the failure.
 */
package app.exceptions

internal class ValidationException(msg: String) : Exception(msg)
