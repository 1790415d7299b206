/*
 * Applies LiveData changes to a SignupConfirmFragment, and the constructor's kind picks which
 * views a change updates. Each kind casts the value to the type it expects, so a mismatched value
 * throws ClassCastException. The kinds cover the logo's image, width, vertical bias and
 * visibility, the subtitle and status texts, loading on the parent SignupFragment, error handling,
 * resend enabling, confirm button visibility and wrong-code styling. Any other kind refreshes
 * parent navigation when the fragment asks for it.
 */
package app.ui

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import android.util.TypedValue
import app.error.ViewModelException
import app.ui2.SignupFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import androidx.lifecycle.Observer
import ru.cyvezo.transport.App
import ru.ps55.omka.R

class SignupConfirmObserver(private val target: SignupConfirmFragment, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when(kind){
            0->{
                target.logoImage.setImageResource(value as Int)
            }
            1->{
                val param = target.logoImage.layoutParams as ConstraintLayout.LayoutParams
                val outValue = TypedValue()
                // Resolves the resource id into a TypedValue and uses its float as the logo's
                // percentage width within its constraints.
                target.resources.getValue(value as Int,outValue, true)
                param.matchConstraintPercentWidth = outValue.float
                target.logoImage.layoutParams = param
                target.logoImage.requestLayout()
            }
            2->{
                val param = target.logoImage.layoutParams as ConstraintLayout.LayoutParams
                param.verticalBias = value as Float
                target.logoImage.layoutParams = param
                target.logoImage.requestLayout()
            }
            3->{
                target.descriptionText.text = String.format(
                    target.getString(R.string.signupConfirmSubtitle),
                    value as String?
                )
            }
            4->{
                // Loading is hidden only when the view model's isLoading is not true, so a load
                // that is still pending keeps the indicator up.
                if (value as Boolean)
                    (target.parentFragment as SignupFragment).showLoading()
                else if(target.signupConfirmViewModel.isLoading.value!=true)
                    (target.parentFragment as SignupFragment).hideLoading()
            }
            5->{
                val t = value as Int

                // Values from 100 to 199 mean a temporary block lasting value minus 100 minutes.
                // For example, 130 shows the current time plus 30 minutes as dd.MM.yyyy HH:mm and
                // hides the confirm button, while any other value clears the status text.
                if (t >= 100 && t < 200) {
                    val time: String = target.getString(R.string.signupConfirmTempBlocked)
                    var add = t - 100
                    val c = Calendar.getInstance()
                    c.add(Calendar.MINUTE, add)
                    val stringTime =
                        SimpleDateFormat("dd.MM.yyyy HH:mm").format(c.time)
                    target.descriptionStatusText.text = java.lang.String.format(time, stringTime)
                    target.buttonConfirm.visibility = View.INVISIBLE
                } else {
                    target.descriptionStatusText.text = ""
                }
            }
            6->{
                (target.parentFragment as SignupFragment).handleError((value as ViewModelException).exception)
            }
            7->{
                val code = target.codeInputView.code
                // Resend is enabled only when the entered code has exactly four characters.
                target.signupConfirmViewModel.isResendEnabled.setValue((code != null && code.length == 4))

                if ((value as Boolean)) {
                    target.requireActivity().runOnUiThread(DelayedFragmentTask(target, 0))
                }
            }
            8->{
                target.buttonConfirm.visibility = if ((value as Boolean)) View.VISIBLE else View.INVISIBLE
            }
            9->{
                // Only a true value applies the wrong-code styling, and false leaves any earlier
                // styling in place.
                if ((value as Boolean)) {
                    target.buttonConfirm.visibility = View.INVISIBLE

                    target.buttonConfirm.visibility = View.INVISIBLE


                    target.codeInputView.setUnderlineColor(
                        ContextCompat.getColor(
                            App.context,
                            R.color.signupErrorTextColor
                        )
                    )
                    target.confirmStatus.text = target.getString(R.string.signupConfirmWrongCode)
                    app.util.ScreenHelpers.setTextColor(R.color.signupErrorTextColor, target.confirmStatus)

                    target.codeInputView.setError("  ")
                    target.descriptionStatusText.text =
                        target.getString(R.string.signupConfirmWrongCodeDescription)
                }
            }
            10->{
                target.logoImage.visibility = (value as Int)
                // When the logo is made INVISIBLE, its percentage width is also set to zero.
                if((value).toInt()== View.INVISIBLE) {
                    val param = target.logoImage.layoutParams as ConstraintLayout.LayoutParams
                    param.matchConstraintPercentWidth = 0f
                    target.logoImage.layoutParams = param
                    target.logoImage.requestLayout()
                }
            }
            else->{
                if(target.shouldUpdateParentNavigation)target.updateParentNavigation()
            }
        }

    }
}
