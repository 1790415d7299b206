/*
 * Checks that CodeInputView keeps four digits, and that a digit typed while the field is locked
 * with an error resets the field through its listener and starts a new code.
 */
package ru.cyvezo.transport.utils.codeInputView

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ui.codeinput.CodeInputListener

@RunWith(RobolectricTestRunner::class)
class CodeInputViewTest {

    /**
     * Key events go straight to onKeyDown, one ACTION_DOWN event per key.
     */
    private fun type(view: CodeInputView, vararg keys: Int) {
        for (key in keys) view.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
    }

    @Test
    fun takesFourDigitsAndStartsOverAfterAnError() {
        val view = CodeInputView(RuntimeEnvironment.getApplication())
        var resets = 0
        view.listeners.add(object : CodeInputListener {
            override fun onCodeChanged() {}
            override fun onInputReset() {
                resets++
                view.isEditable = true
                view.error = null
            }
        })
        // Five digits are typed but only four stay, so the fifth is dropped.
        type(view, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5)
        assertEquals("1234", view.code)

        // A wrong code: the field is locked and marked; the next digit starts a new code.
        view.isEditable = false
        view.error = "  "
        type(view, KeyEvent.KEYCODE_7)
        // The reset fires once, and the digit that caused it is kept as the first digit of the new
        // code.
        assertEquals(1, resets)
        assertEquals("7", view.code)
    }
}
