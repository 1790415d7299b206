/*
 * Applies LiveData updates from the email signup step to its views and to the parent
 * SignupFragment, with kind choosing how each value is read and used. Kinds 0, 1, 10 and 11
 * resize, move, hide or swap the logo image. Kinds 6, 7 and 9 fill or show other views, and kinds
 * 2 and 8 report errors through the parent. Kinds 4 and 5 drive a shared loading indicator, kind 3
 * moves to the confirmation step, and any other kind starts EmailErrorCoroutine. Branches that
 * reach the parent cast getParentFragment to SignupFragment, so the owner is expected to sit
 * inside one.
 */
package app.ui

import android.text.method.LinkMovementMethod
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import app.prefs.Logging
import app.ui2.SignupFragment
import app.error.ViewModelException
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import android.util.TypedValue
import android.view.View
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.launch

// One observer class serves several LiveData sources; kind selects the branch.
internal class SignupEmailObserver(
    private val owner: SignupEmailFragment,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (this.kind) {
            0 -> {
                val integer = value as Int
                val layoutParams = this.owner.logoImage.layoutParams
                val params = layoutParams as ConstraintLayout.LayoutParams
                val typedValue = TypedValue()
                // The value is a resource id, not a width: its resolved float becomes the logo's
                // percentage of the constrained width, and the params are set back and laid out
                // again so the change shows.
                this.owner.resources.getValue(integer, typedValue, true)
                params.matchConstraintPercentWidth = typedValue.float
                this.owner.logoImage.layoutParams = params
                this.owner.logoImage.requestLayout()
            }
            1 -> {
                val float = value as Float
                val layoutParams = this.owner.logoImage.layoutParams
                val params = layoutParams as ConstraintLayout.LayoutParams
                // Moves the logo along its vertical constraints, with 0 at the top and 1 at the
                // bottom.
                params.verticalBias = float
                this.owner.logoImage.layoutParams = params
                this.owner.logoImage.requestLayout()
            }
            2 -> {
                val boolean = value as Boolean
                // Only true shows the busy-email message; false does nothing.
                if (boolean) {
                    val parentFragment = this.owner.getParentFragment()
                    val signupFragment = parentFragment as SignupFragment
                    signupFragment.showError(this.owner.getString(R.string.snackbarErrorEmailBusy))
                }
            }
            3 -> {
                val boolean2 = value as Boolean
                // Every value is logged, including false, which leads to no navigation.
                Logging.log("SignupEmail", "updateCanceled " + boolean2, false)
                if (boolean2) {
                    val parentFragment2 = this.owner.getParentFragment()
                    val signupFragment2 = parentFragment2 as SignupFragment
                    // The new confirmation fragment is kept in the parent's servicesFragment, then
                    // placed in its content container under the tag confirm_fragment, after which
                    // the activity shows its up arrow.
                    signupFragment2.servicesFragment = SignupConfirmFragment()
                    val mainFragmentTransactions = signupFragment2.childFragmentManager.beginTransaction()
                    mainFragmentTransactions.setCustomAnimations(R.anim.fragment_transition_slide_in_left, R.anim.fragment_transition_without_anim)
                    mainFragmentTransactions.replace(R.id.content, signupFragment2.servicesFragment!!, "confirm_fragment")
                    mainFragmentTransactions.commit()
                    val activity = signupFragment2.getActivity()
                    (activity as NewMainActivity).setHomeAsUpEnabled(true)
                }
            }
            4 -> {
                val boolean3 = value as Boolean
                if (boolean3) {
                    val parentFragment3 = this.owner.getParentFragment()
                    val signupFragment3 = parentFragment3 as SignupFragment
                    signupFragment3.showLoading()
                } else if (this.owner.infoViewModel.loading.value == false) {
                    val parentFragment4 = this.owner.getParentFragment()
                    val signupFragment4 = parentFragment4 as SignupFragment
                    signupFragment4.hideLoading()
                }
            }
            5 -> {
                val boolean4 = value as Boolean
                if (boolean4) {
                    val parentFragment5 = this.owner.getParentFragment()
                    val signupFragment5 = parentFragment5 as SignupFragment
                    signupFragment5.showLoading()
                } else if (this.owner.signupViewModel.loading.value == false) {
                    val parentFragment6 = this.owner.getParentFragment()
                    val signupFragment6 = parentFragment6 as SignupFragment
                    signupFragment6.hideLoading()
                }
            }
            6 -> {
                val string = value as String
                // An empty string hides the offer text; otherwise the text is
                // formatted as HTML with clickable links.
                if (string.length > 0) {
                    this.owner.offerText.setVisibility(View.VISIBLE)
                    val textView = this.owner.offerText
                    val string3 = this.owner.getString(R.string.signupEmailEmailDescription)
                    // The value is inserted into the description template before HTML parsing, and
                    // the link movement method makes links in the result respond to taps.
                    textView.setText(HtmlCompat.fromHtml(String.format(string3, string), 63))
                    val textView2 = this.owner.offerText
                    textView2.setMovementMethod(LinkMovementMethod.getInstance())
                } else {
                    this.owner.offerText.setVisibility(View.GONE)
                }
            }
            7 -> {
                val string2 = value as String
                // An empty value leaves the email field untouched; otherwise the field is filled
                // and focus moves to helloText.
                if (string2.length > 0) {
                    this.owner.editEmail.setText(string2)
                    this.owner.helloText.requestFocus()
                }
            }
            8 -> {
                // Only the wrapped exception is passed on to the parent's handleError.
                val exception = value as ViewModelException
                val parentFragment7 = this.owner.getParentFragment()
                val signupFragment7 = parentFragment7 as SignupFragment
                signupFragment7.handleError(exception.exception)
            }
            9 -> {
                val boolean5 = value as Boolean
                val view = this.owner.getCodeButton
                // INVISIBLE keeps the button's space in the layout when hidden.
                val visibility = if (boolean5) View.VISIBLE else View.INVISIBLE
                view.setVisibility(visibility)
            }
            10 -> {
                val integer2 = value as Int
                this.owner.logoImage.setVisibility(integer2)
                // For this one visibility value the logo's percent width is also zeroed and laid
                // out again.
                if (integer2 == 4) {
                    val layoutParams = this.owner.logoImage.layoutParams
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    params.matchConstraintPercentWidth = 0.0f
                    this.owner.logoImage.layoutParams = params
                    this.owner.logoImage.requestLayout()
                }
            }
            11 -> {
                val integer3 = value as Int?
                try {
                    // A null id fails at the not-null assertion and ends in the catch just like a
                    // failed image load, so in both cases the logo is removed from the layout.
                    this.owner.logoImage.setImageResource(integer3!!)
                } catch (unused: Exception) {
                    this.owner.logoImage.setVisibility(View.GONE)
                }
            }
            else -> {
                val boolean6 = value as Boolean
                val b = boolean6
                // Each value launches its own EmailErrorCoroutine with the owner and the flag, in
                // the scope that AppHelpers.scope gives for the owner.
                app.util.AppHelpers.scope(this.owner).launch { EmailErrorCoroutine(owner, b).execute() }
            }
        }
    }
}
