/*
 * Exposes a single read-only string value for implementing types.
 */
package app.model

interface ValueHolder {
    val value: String
}
