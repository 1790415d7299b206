package app.ui2

import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R

@RunWith(RobolectricTestRunner::class)
class PinPadFragmentTest {

    private fun openPad(action: Int): PinPadFragment {
        val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        activity.goToPinpadFragment(action, false)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("pinpad_fragment") as PinPadFragment
    }

    private fun type(pad: PinPadFragment, digits: String) {
        for (d in digits) pad.digitButton(d).performClick()
    }

    private fun PinPadFragment.digitButton(d: Char): View =
        listOf(button0, button1, button2, button3, button4, button5, button6, button7, button8, button9)[d - '0']

    @Test
    fun okShowsOnlyFromFourDigitsAndDeleteTakesOneBack() {
        val pad = openPad(8901)
        type(pad, "123")
        assertEquals(View.INVISIBLE, pad.okButton.visibility)
        type(pad, "4")
        assertEquals(View.VISIBLE, pad.okButton.visibility)
        pad.delButtonImage.performClick()
        assertEquals("123", pad.enteredPin)
        assertEquals(View.INVISIBLE, pad.okButton.visibility)
    }

    @Test
    fun newPinMustBeRepeated() {
        val pad = openPad(8901)
        type(pad, "1234")
        pad.okButton.performClick()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(context.getString(R.string.pinPadRepeat), pad.subtitle.text.toString())
        assertEquals("", pad.enteredPin)
        type(pad, "1235")
        pad.okButton.performClick()
        assertEquals(context.getString(R.string.pinPadNotMatch), pad.subtitle.text.toString())
        assertEquals("", pad.enteredPin)
    }
}
