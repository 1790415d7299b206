package ui.codeinput

/**
 * Told by CodeInputView when its code changes and when a shown error is cleared away by new input.
 */
interface CodeInputListener {
    fun onCodeChanged()

    fun onInputReset()
}
