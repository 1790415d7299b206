/*
 * Callback that delivers one integer result code through onResult.
 */
package app.ui

interface ValueCallback2 {
    fun onResult(code: Int)
}
