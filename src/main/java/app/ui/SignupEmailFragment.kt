/*
 * Builds the email step of sign-up by inflating its layout, binding views and wiring listeners and
 * LiveData observers to two view models. Each email edit is tested against the platform email
 * pattern, and the result is pushed into the fragment-scoped signupViewModel. That view model's
 * LiveData flows back through SignupEmailObserver instances, each keyed by an integer code. The
 * offer checkbox toggles the error text and the get-code button directly. Every observer is bound
 * to viewLifecycleOwner, so it stops when the view is destroyed, not when the fragment is.
 */
package app.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import app.ui2.ClickDispatcher
import app.ui2.KeyboardLayoutListener
import app.ui2.addGlobalLayoutListenerUntilDetached
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel
import ru.ps55.omka.R

class SignupEmailFragment
    : HiltFragmentAlpha() {

    companion object { const val zero: Int = 0 }
    // The owner is the fragment itself, so signupViewModel lives in this fragment's store, not the
    // activity's. LazyThreadSafetyMode.NONE skips locking, so the first access has to come from a
    // single thread.
    private val owner: ViewModelStoreOwner by lazy(LazyThreadSafetyMode.NONE) { this }
    // Fragment implements HasDefaultViewModelProviderFactory, so with owner being this fragment
    // the safe casts succeed. The view model is then built with the fragment's own default factory
    // and creation extras.
    val signupViewModel: SignupEmailFragmentViewModel by createViewModelLazy(
        SignupEmailFragmentViewModel::class,
        storeProducer = { owner.viewModelStore },
        extrasProducer = { (owner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelCreationExtras ?: CreationExtras.Empty },
        factoryProducer = { (owner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory }
    )
    // Scoped to the host activity, so it outlives this fragment and is reached through the
    // activity's store, unlike signupViewModel.
    val infoViewModel: InfoViewModel by activityViewModels()

    lateinit var helloText: TextView
    lateinit var logoImage: ImageView
    lateinit var editEmail: TextInputEditText
    lateinit var mailInputLayout: TextInputLayout
    lateinit var offerError: TextView
    lateinit var offerText: TextView
    lateinit var getCodeButton: Button
    lateinit var scrollContainer: ScrollView
    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only the side effects of the superclass call are kept; the view it returns is dropped in
        // favour of the layout inflated below.
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_signup_email, container, false)

        helloText = root.findViewById(R.id.helloText)
        logoImage = root.findViewById(R.id.logoImage)
        scrollContainer = root.findViewById(R.id.scrollViewContainer)
        rootView = root.findViewById(R.id.root)
        // Like the editor handler, click dispatcher and observers below, this listener gets the
        // fragment plus an integer code that selects its behaviour.
        val listener = KeyboardLayoutListener(
            this,
            4
        )
        // The listener is added here and taken off the window's observer as the root detaches
        // (once detached, a view's viewTreeObserver is another, empty one).
        rootView.addGlobalLayoutListenerUntilDetached(listener)
        //логика регистрации
        mailInputLayout = root.findViewById<TextInputLayout>(R.id.mailInputLayout)
        editEmail = root.findViewById<TextInputEditText>(R.id.editEmail)

        editEmail.setOnEditorActionListener(
            EditorActionHandler(
                this,
                5
            )
        )

        editEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val zeroLen = zero
                val fragment = this@SignupEmailFragment
                val viewModel = fragment.signupViewModel
                val emailText = fragment.editEmail.text.toString()
                viewModel.setEmailIsVerified(!Patterns.EMAIL_ADDRESS.matcher(emailText).matches())
                val viewModel2 = fragment.signupViewModel
                val emailText2 = fragment.editEmail.text.toString()
                viewModel2.setEmailIsError(Patterns.EMAIL_ADDRESS.matcher(emailText2).matches())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val offerCheckBox: CheckBox = root.findViewById<CheckBox>(R.id.offerCheckBox)

        // The code can be requested only with the offer accepted.
        offerCheckBox.setOnCheckedChangeListener { _, checked ->
            offerError.visibility = if (checked) View.GONE else View.VISIBLE
            getCodeButton.isEnabled = checked
        }
        // offerError and getCodeButton are lateinit fields bound only after the checkbox listener
        // is registered. The listener therefore relies on no check change happening before they
        // are assigned.
        offerError = root.findViewById<TextView>(R.id.offerError)
        offerText = root.findViewById<TextView>(R.id.offerText)

        // The SignupEmailObserver codes used in this method run from 0 to 11, and each code
        // appears once.
        infoViewModel.versionName.observe(viewLifecycleOwner,
             SignupEmailObserver(
                this,
                 6
            )
        )

        signupViewModel.email.observe(viewLifecycleOwner,
                 SignupEmailObserver(
                     this,
                     7
                 )
        )

        getCodeButton = root.findViewById<Button>(R.id.buttonGetCode)
        // Clicks are routed through ClickDispatcher with code 16, which works on the fragment
        // rather than the button.
        getCodeButton.setOnClickListener(
            ClickDispatcher(
                this,
                16
            )
        )


        signupViewModel.userData.observe(viewLifecycleOwner,
            SignupEmailObserver(
                this,
               8
            ))
        signupViewModel.isError.observe(viewLifecycleOwner,
            SignupEmailObserver(
                this,
               9
            ))
        signupViewModel.attempts.observe(viewLifecycleOwner,
            SignupEmailObserver(
                this,
               10
            ))
        signupViewModel.logoRes.observe(viewLifecycleOwner,
            SignupEmailObserver(
                this,
               11
            ))
        val logoWidthObserver = SignupEmailObserver(
            this,
            0
        )
        signupViewModel.logoWidthPercent.observe(viewLifecycleOwner, logoWidthObserver)
        val logoScaleObserver = SignupEmailObserver(
            this,
            1
        )
        signupViewModel.logoScaleSmall.observe(viewLifecycleOwner, logoScaleObserver)
        val descGuideline = root.findViewById<Guideline>(R.id.descriptionGuide)
        // logoScaleLarge is the only value sent to a GuidelineOffsetObserver on the description
        // guideline instead of to the fragment. Its code 1 is separate from SignupEmailObserver's
        // code 1.
        val guidePercentObserver = GuidelineOffsetObserver(
            descGuideline,
           1
        )
        signupViewModel.logoScaleLarge.observe(viewLifecycleOwner, guidePercentObserver)
        signupViewModel.isSubmitEnabled.observe(viewLifecycleOwner,
           SignupEmailObserver(
                this,
               2
            ))
        signupViewModel.isEmailValid.observe(viewLifecycleOwner,
            SignupEmailObserver(
                this,
               3
            ))
        signupViewModel.isAgreed.observe(viewLifecycleOwner,
            SignupEmailObserver(
                this,
              4
            ))
        // loading comes from the activity-scoped view model, so changes made through the
        // activity's store reach this screen as well.
        infoViewModel.loading.observe(viewLifecycleOwner,
           SignupEmailObserver(
                this,
              5
            ))
        return root

    }

}
