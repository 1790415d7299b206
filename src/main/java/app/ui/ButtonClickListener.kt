/*
 * Routes clicks on CardNumberFragment buttons by buttonId: 0 asks the hosting NewMainActivity to
 * launch the camera with permission handling, and any other id sends editor action 6 to the card
 * number field.
 */
package app.ui

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

class ButtonClickListener(private val f: CardNumberFragment, private val buttonId: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (buttonId) {
            0 -> {
                val activity = f.activity as NewMainActivity
                activity.launchCameraWithPermission()
            }
            1 -> {
                f.cardNumberEditText.onEditorAction(6)
            }
            else -> {
                f.cardNumberEditText.onEditorAction(6)
            }
        }
    }
}
