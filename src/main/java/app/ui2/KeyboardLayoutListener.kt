/*
 * Adjusts several screens after each layout pass from one global-layout callback, which picks a
 * branch by the integer kind and casts target to that branch's fragment type, so a mismatched pair
 * throws ClassCastException. Kind 1 sizes a PIN pad from its measured button heights, kind 2 shows
 * or hides a balance button depending on how much of the window an on-screen keyboard covers, and
 * kinds 3 to 5 hand logo resizing to each screen's view model. Kind 6 and every other value hide a
 * restore description whose text no longer fits its view. The extension function attaches such a
 * listener and removes it when the view leaves its window.
 */
package app.ui2

import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.ui.CardNumberFragment
import app.ui.SignupConfirmFragment
import app.ui.SignupEmailFragment
import app.ui.SignupProfileFragment
import app.ui.NfcReadFragment
import app.ui.VirtualCardFragment2

class KeyboardLayoutListener(val target: Any, val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    when (kind) {
      1 -> {
        val pinPadFragment = target as PinPadFragment

        // The flag is only ever set to true, at the end of this branch, so sizing runs once until
        // it is cleared again; the layoutParams changes below request a new layout, and without
        // this guard every resulting pass would resize again.
        if (pinPadFragment.animating)
          return

        // One square params object, shared by all ten buttons, sized from button1's current
        // height; a height of 120 px gives 120 x 120 centered cells.
        var ll = FrameLayout.LayoutParams(pinPadFragment.button1.height, pinPadFragment.button1.height, Gravity.CENTER)
        pinPadFragment.button1.layoutParams = ll
        pinPadFragment.button2.layoutParams = ll
        pinPadFragment.button3.layoutParams = ll
        pinPadFragment.button4.layoutParams = ll
        pinPadFragment.button5.layoutParams = ll
        pinPadFragment.button6.layoutParams = ll
        pinPadFragment.button7.layoutParams = ll
        pinPadFragment.button8.layoutParams = ll
        pinPadFragment.button9.layoutParams = ll
        pinPadFragment.button0.layoutParams = ll

        // Sizes are in pixels and come from measured view heights: a 100 px number view gives 90
        // px digits and a 40 px letter view gives 30 px letters.
        var numberSize = pinPadFragment.button1_num.height * 0.9f
        var lettersSize = pinPadFragment.button1_char.height * 0.75f

        pinPadFragment.button1_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button1_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button2_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button2_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button3_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button3_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button4_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button4_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button5_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button5_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button6_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button6_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button7_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button7_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button8_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button8_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button9_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button9_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)
        pinPadFragment.button0_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        pinPadFragment.button0_char.setTextSize(TypedValue.COMPLEX_UNIT_PX, lettersSize)

        // With 90 px digits the title becomes 63 px and the subtitle 36 px.
        pinPadFragment.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize * 0.7f)
        pinPadFragment.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize * 0.4f)


        // The text size is read back after it was set in pixels just above, so 90 px digits give a
        // 30 px dot diameter and 21 px spacing.
        pinPadFragment.mIndicatorDots.setDiameter((pinPadFragment.button1_num.textSize / 3f).toInt())
        pinPadFragment.mIndicatorDots.setSpacing((pinPadFragment.button1_num.textSize / 3f * 0.7).toInt())
        pinPadFragment.mIndicatorDots.setNumSize((numberSize * 1.2f).toInt())

        val f = (1.0f * 2f)
        // Each dot is budgeted twice its diameter, then three are subtracted: a 600 px frame with
        // 90 px digits gives 600 / 60 = 10, so 7 dots; a narrow frame can give zero or a negative
        // count.
        pinPadFragment.mIndicatorDots.setMaxDots((pinPadFragment.mDotsFrame.width / (pinPadFragment.button1_num.textSize / 3f * f)).toInt() - 3)

        var flp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Bottom margin is 0.48 of the digit size, 43 px for 90 px digits, shared by the delete
        // and biometric images.
        val magrinOffset = (numberSize * 1.2f * 0.4f).toInt()
        flp.setMargins(15, 15, 0, magrinOffset)
        flp.gravity = Gravity.BOTTOM or Gravity.RIGHT
        pinPadFragment.delButtonImage.layoutParams = flp

        flp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Margins are fractions of the button height; at 120 px they are 42, 54, 42 and 30 px.
        flp.setMargins((pinPadFragment.button1.height * 0.35).toInt(), (pinPadFragment.button1.height * 0.45).toInt(), (pinPadFragment.button1.height * 0.35).toInt(), (pinPadFragment.button1.height * 0.25).toInt())
        flp.gravity = Gravity.CENTER
        pinPadFragment.okButtonImage.layoutParams = flp

        flp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        flp.setMargins(0, 10, 0, magrinOffset)
        flp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        pinPadFragment.biometricButtonImage.layoutParams = flp

        pinPadFragment.animating = true
      }

      2 -> {
        val cardNumberFragment = target as CardNumberFragment

        val r = Rect()
        // The visible frame ends above any on-screen keyboard, so the gap between the root view's
        // height and its bottom approximates the keyboard's height.
        cardNumberFragment.rootView.getWindowVisibleDisplayFrame(r)
        val screenHeight = cardNumberFragment.rootView.rootView.height
        val keypadHeight = screenHeight - r.bottom

        // Over 40% counts as the keyboard being open: a 2000 px screen with bottom 1100 gives 900
        // > 800 and hides the button. When closed, it is shown only if the length is flagged
        // invalid; otherwise its visibility is left unchanged.
        if (keypadHeight > screenHeight * 0.4) {
          cardNumberFragment.buttonBalanceFrame.visibility = View.GONE
        } else if (cardNumberFragment.cardNumberViewModel.lengthInvalid.value == true) {
          cardNumberFragment.buttonBalanceFrame.visibility = View.VISIBLE
        }
      }

      3 -> {
        val signupConfirmFragment = target as SignupConfirmFragment

        // Layout logic for kinds 3 to 5 lives in each screen's view model, which receives the
        // logo, root and scroll container.
        signupConfirmFragment.signupConfirmViewModel.resizeLogo(signupConfirmFragment.logoImage,
                signupConfirmFragment.rootView, signupConfirmFragment.scrollViewContainer)


      }

      4 -> {
        val signupEmailFragment = target as SignupEmailFragment

        signupEmailFragment.signupViewModel.resizeLogo(signupEmailFragment.logoImage,
                signupEmailFragment.rootView, signupEmailFragment.scrollContainer)

      }

      5 -> {
        val signupProfileFragment = target as SignupProfileFragment

        signupProfileFragment.signupProfileFragmentViewModel.resizeLogo(signupProfileFragment.logoImage,
                signupProfileFragment.rootView, signupProfileFragment.scrollView)
      }

      6 -> {
        val virtualCardFragment = target as NfcReadFragment

        try {
          // Needed height is line count times line height; with 3 lines of 40 px, a view shorter
          // than 120 px is hidden. Exceptions are swallowed, leaving visibility as it was.
          val lines = virtualCardFragment.buttonRestoreDescription.lineCount
          val height = lines * virtualCardFragment.buttonRestoreDescription.lineHeight
          if (virtualCardFragment.buttonRestoreDescription.visibility == View.VISIBLE)
            if (virtualCardFragment.buttonRestoreDescription.height < height) {
              virtualCardFragment.buttonRestoreDescription.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
      }

      else -> {
        // Same check as kind 6, but for any kind other than 1 to 6, including 0 and negatives.
        val virtualCardFragmentt = target as VirtualCardFragment2

        try {
          val lines = virtualCardFragmentt.buttonRestoreDescription.lineCount
          val height = lines * virtualCardFragmentt.buttonRestoreDescription.lineHeight
          if (virtualCardFragmentt.buttonRestoreDescription.visibility == View.VISIBLE)
            if (virtualCardFragmentt.buttonRestoreDescription.height < height) {
              virtualCardFragmentt.buttonRestoreDescription.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
      }
    }
  }

}

/**
 * Adds the listener to this view's tree observer and takes it off the window's observer as the
 * view detaches (once detached, a view's viewTreeObserver is another, empty one).
 */
fun View.addGlobalLayoutListenerUntilDetached(listener: ViewTreeObserver.OnGlobalLayoutListener) {
    viewTreeObserver.addOnGlobalLayoutListener(listener)
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        // Attaching again does not re-register the listener, so it stays off after the first
        // detach.
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            v.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    })
}
