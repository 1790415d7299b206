/*
 * Serializable pair of an exception and whether to go back first.
 */
package app.error

data class ViewModelException(val exception: Exception, val onBack: Boolean = false) : java.io.Serializable
