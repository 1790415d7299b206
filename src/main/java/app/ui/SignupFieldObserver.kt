/*
 * Routes LiveData values to the signup profile screen; the type fixed at construction decides
 * which view or parent action each value drives. Types 0 and 1 fill the name fields. Types 2 to 5
 * set the logo's visibility, image, circle angle and vertical bias. Types 6 and 7 show loading and
 * errors on the parent SignupFragment, and any other type goes to the secure fragment when the
 * value is true.
 */
package app.ui

import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import app.error.ViewModelException
import app.ui2.SignupFragment

class SignupFieldObserver(private val fragment: SignupProfileFragment, val type: Int): Observer<Any?> {
    override fun onChanged(newValue: Any?) {
        // Each branch casts newValue to the type it expects; a value of another type throws
        // ClassCastException.
        when(type) {
            0 -> fragment.editFirstName.setText(newValue as String?)
            1 -> fragment.editLastName.setText(newValue as String?)
            2 -> {
                val value = newValue as Int
                fragment.logoImage.setVisibility(value)
                // Hiding the logo also resets its circle angle to 0.
                if(value==View.INVISIBLE) {
                    val params = fragment.logoImage.layoutParams as ConstraintLayout.LayoutParams
                    params.circleAngle = 0f
                    fragment.logoImage.setLayoutParams(params)
                    fragment.logoImage.requestLayout()
                }
            }
            3 -> fragment.logoImage.setImageResource(newValue as Int)
            4 -> {
                val params = fragment.logoImage.layoutParams as ConstraintLayout.LayoutParams
                val resourceId = newValue as Int
                val typedValue = TypedValue()
                // The resource is resolved with references followed, and its float becomes the
                // circle angle; for example, a float resource of 45 places the logo at 45 degrees.
                fragment.resources.getValue(resourceId, typedValue, true)
                params.circleAngle = typedValue.float
                fragment.logoImage.setLayoutParams(params)
                fragment.logoImage.requestLayout()
            }
            5 -> {
                val params = fragment.logoImage.layoutParams as ConstraintLayout.LayoutParams
                params.verticalBias = newValue as Float
                fragment.logoImage.setLayoutParams(params)
                fragment.logoImage.requestLayout()
            }
            6 -> {
                if(newValue as Boolean)
                    (fragment.parentFragment as SignupFragment).showLoading()
                else
                    (fragment.parentFragment as SignupFragment).hideLoading()
            }
            7 -> (fragment.parentFragment as SignupFragment).handleError((newValue as ViewModelException).exception)
            else -> { if(newValue as Boolean) (fragment.parentFragment as SignupFragment).goToSecureFragment() }
        }
    }
}
