/*
 * Builds the signup profile screen where the user enters a first and last name, and keeps it in
 * sync with two view models: one scoped to this fragment and one shared with the activity. A
 * global layout listener watches the visible window height to detect the soft keyboard and adds or
 * removes a bottom margin on the scroll view. The Done action on the last-name field and the Next
 * button both start the same update coroutine, while observers push errors, names and layout
 * sizing from the view models back into the views.
 */
package app.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.SignupProfileFragmentViewModel
import app.ui2.addGlobalLayoutListenerUntilDetached
import ru.cyvezo.transport.activity.BaseActivity
import ru.ps55.omka.R

class SignupProfileFragment: HiltFragmentCharlie() {

    /**
     * Keyboard tracking state: 0 before the first layout pass, 1 when the margin is off, 2 when
     * the 150px bottom margin is applied.
     */
    private var defaultState = 0

    private lateinit var titleText: TextView
    lateinit var editFirstName: TextInputEditText
    lateinit var editLastName: TextInputEditText
    lateinit var rootView: View
    lateinit var scrollView: ScrollView
    lateinit var logoImage: ImageView

    val signupProfileFragmentViewModel: SignupProfileFragmentViewModel by viewModels()
    val profileViewModel: ProfileViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view: View = inflater.inflate(R.layout.fragment_signup_profile, container, false)

        titleText = view.findViewById(R.id.helloText)
        editFirstName = view.findViewById(R.id.editFirstName)
        editLastName = view.findViewById(R.id.editSecondName)
        val firstNameInputLayout: TextInputLayout = view.findViewById(R.id.firstNameInputLayout)
        val secondNameInputLayout: TextInputLayout = view.findViewById(R.id.secondNameInputLayout)
        val next: Button = view.findViewById(R.id.buttonNext)
        logoImage = view.findViewById(R.id.logoImage)
        scrollView = view.findViewById(R.id.scrollViewContainer)
        rootView = view.findViewById(R.id.root)

        val listener =
            OnGlobalLayoutListener {
                val r = Rect()

                rootView.getWindowVisibleDisplayFrame(r)

                val screenHeight = rootView.rootView.height
                // Keyboard height is the part of the screen below the visible frame; for example,
                // a 2000px root with a visible bottom at 1200 gives 800, which is above the 15%
                // threshold of 300, so the keyboard counts as open.
                val keypadHeight = screenHeight - r.bottom

                // The margin changes only on a transition between states, so layout params are not
                // reassigned on every layout pass.
                if (keypadHeight > screenHeight * 0.15 && defaultState == 1) {
                    val actionbarLayoutParams = scrollView.layoutParams as LinearLayout.LayoutParams
                    actionbarLayoutParams.setMargins(0, 0, 0, 150)
                    scrollView.layoutParams = actionbarLayoutParams
                    defaultState = 2
                } else if (keypadHeight <= screenHeight * 0.15 && defaultState == 2) {
                    val actionbarLayoutParams = scrollView.layoutParams as LinearLayout.LayoutParams
                    actionbarLayoutParams.setMargins(0, 0, 0, 0)
                    scrollView.layoutParams = actionbarLayoutParams
                    defaultState = 1
                } else if (keypadHeight > screenHeight * 0.15 && defaultState == 0) {
                    // The first pass only moves to state 1, whether or not the keyboard is open,
                    // so a keyboard already showing gets its margin on a later pass.
                    defaultState = 1
                } else if (keypadHeight <= screenHeight * 0.15 && defaultState == 0) {
                    defaultState = 1
                }
            }
        rootView.addGlobalLayoutListenerUntilDetached(listener)

        editLastName.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The update hides the keyboard before submitting when Done is pressed on the last field.
                SignupProfileUpdateCoroutine(this)()
                return@setOnEditorActionListener true
            }
            false
        }

        next.setOnClickListener { v: View? ->
            SignupProfileUpdateCoroutine(this)()
        }
        profileViewModel.loading.observe(viewLifecycleOwner, SignupFieldObserver(this, 6))
        profileViewModel.error.observe(viewLifecycleOwner, SignupFieldObserver(this, 7))

        signupProfileFragmentViewModel.errorField1.observe(
            viewLifecycleOwner
        ) { errorText: String ->
            editFirstName.error = errorText
            // Focus moves to the field only when the message is non-empty.
            if (errorText.isNotEmpty()) editFirstName.requestFocus()
        }

        signupProfileFragmentViewModel.errorField2.observe(
            viewLifecycleOwner
        ) { errorText: String ->
            editLastName.error = errorText
            if (errorText.isNotEmpty()) editLastName.requestFocus()
        }

        // firstNameField and profileViewModel.userName both write into editFirstName, so whichever
        // emits last decides its text.
        signupProfileFragmentViewModel.firstNameField.observe(
            viewLifecycleOwner
        ) { firstNameText: String ->
            editFirstName.setText(firstNameText)
        }

        // Requires the host activity to be a BaseActivity, or the cast throws.
        signupProfileFragmentViewModel.errorMsgField.observe(
            viewLifecycleOwner
        ) { errorMsg: String ->
            (activity as BaseActivity).showSnackbar(0, errorMsg)
        }

        val guideline: Guideline = view.findViewById(R.id.descriptionGuide)

        // A logo size of 0 puts the guideline at 50dp; any other value puts it at 30dp.
        signupProfileFragmentViewModel.logoResSize.observe(
            viewLifecycleOwner
        ) { size: Int ->
            guideline.setGuidelineBegin(app.util.AppHelpers.dp(if (size == 0) 50 else 30))
        }

        profileViewModel.nameErrorResId.observe(viewLifecycleOwner) { resId: Int ->
            editFirstName.error = if (resId != -1) getString(resId) else null
            // -1 marks no error.
            if (resId != -1) editFirstName.requestFocus()
        }
        profileViewModel.lastNameErrorResId.observe(viewLifecycleOwner) { resId: Int ->
            editLastName.error = if (resId != -1) getString(resId) else null
            if (resId != -1) editLastName.requestFocus()
        }
        profileViewModel.userName.observe(viewLifecycleOwner) { userName: String? ->
            editFirstName.setText(userName)
            // Net effect: null leaves the field empty, an empty name shows the passenger string,
            // and any other name is shown as given.
            if (userName == null) editFirstName.setText("") else if (userName.length == 0) editFirstName.setText(
                R.string.passenger
            )
        }
        profileViewModel.userLastName.observe(viewLifecycleOwner) { userLast: String? ->
            editLastName.setText(userLast)
        }
        // Initial focus goes to the title rather than to one of the input fields.
        titleText.requestFocus()

        return view
    }

    companion object {
        private const val defaultState = 0
    }
}
