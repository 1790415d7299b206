/*
 * Shows the screen where a user enters the confirmation code sent during signup, and passes that
 * code to a view model scoped to this fragment for checking. onCreateView inflates the layout,
 * stores the views in lateinit fields, attaches listeners to the code input and the button, and
 * subscribes observers to the view model's LiveData, which drive the rest of the screen. Both the
 * keyboard's Done action and the confirm button call onConfirmEmail with the current code.
 * updateParentNavigation reads two activity-scoped view models and tells the parent SignupFragment
 * either to show loading or to refresh its map and location.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.ui2.KeyboardLayoutListener
import app.ui2.addGlobalLayoutListenerUntilDetached
import app.ui2.SignupFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.SignupConfirmFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.codeInputView.CodeInputView
import ru.ps55.omka.R
import ui.codeinput.CodeInputListener

class SignupConfirmFragment : HiltFragment() {

    companion object {
        const val DEFAULT_ACTION = 0
    }

    lateinit var rootView: View
    lateinit var logoImage: ImageView
    lateinit var scrollViewContainer: ScrollView
    lateinit var descriptionText: TextView
    lateinit var descriptionStatusText: TextView
    lateinit var codeInputView: CodeInputView
    lateinit var buttonConfirm: Button
    lateinit var confirmStatus: TextView

    /**
     * This view model is scoped to this fragment, so it lives as long as the fragment and not the
     * activity.
     */
    val signupConfirmViewModel: SignupConfirmFragmentViewModel by viewModels()

    /**
     * These view models are scoped to the activity, so any other fragment of the host activity
     * that asks for the same type gets the same instance.
     */
    val regionMapViewModel by activityViewModels<RegionMapViewModel>()
    val faqViewModel by activityViewModels<FaqViewModel>()
    val newsViewModel by activityViewModels<NewsViewModel>()
    val infoViewModel by activityViewModels<InfoViewModel>()
    val bannersViewModel by activityViewModels<BannersViewModel>()
    val servicesViewModel by activityViewModels<ServicesViewModel>()
    val profileViewModel by activityViewModels<ProfileViewModel>()
    val virtualCardViewModel by activityViewModels<VirtualCardViewModel>()
    /**
     * Starts true. In this class it is cleared only when updateParentNavigation takes the refresh
     * branch.
     */
    var shouldUpdateParentNavigation = true
    /** Set once the app data has been reloaded after a successful confirmation. */
    var dataUpdated = false

    /**
     * The parent fragment must be a SignupFragment, or the casts below throw a ClassCastException.
     */
    fun updateParentNavigation() {
        // Only an explicit true takes the loading branch, so a null LiveData value counts as not
        // running. For example, if preloadRunning is null and loading is false, the parent
        // refreshes its map and location.
        if (virtualCardViewModel.preloadRunning.value == true || regionMapViewModel.loading.value == true)
            (parentFragment as SignupFragment).showLoading()
        else {
            shouldUpdateParentNavigation = false
            (parentFragment as SignupFragment).refreshMapAndLocation()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_signup_confirm, container, false)

        logoImage = root.findViewById(R.id.logoImage)
        scrollViewContainer = root.findViewById(R.id.scrollViewContainer)
        rootView = root.findViewById(R.id.root)
        rootView.addGlobalLayoutListenerUntilDetached(KeyboardLayoutListener(this, 3))
        descriptionText = root.findViewById(R.id.descriptionText)
        descriptionStatusText = root.findViewById(R.id.descriptionStatus)

        // LiveData delivers to an observer only once the view lifecycle is at least STARTED. So
        // codeInputView and the other lateinit views assigned below are set before this observer
        // can run.
        signupConfirmViewModel.code.observe(viewLifecycleOwner, SignupConfirmObserver(this, 3))

        codeInputView = root.findViewById(R.id.codeInputView)
        codeInputView.setOnEditorActionListener(object : CodeInputView.EditorActionListener {
            override fun onEditorAction(actionId: Int): Boolean {
                // Only the Done action submits the current code. For any other action the method
                // returns false, which leaves that action to the default handling.
                return if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        requireActivity().runOnUiThread(DelayedFragmentTask(this@SignupConfirmFragment, 1))
                    } catch (ex: Exception) {
                    }
                    signupConfirmViewModel.onConfirmEmail(codeInputView.getCode())
                    true
                } else {
                    false
                }
            }
        })

        buttonConfirm = root.findViewById(R.id.buttonConfirm)
        // The button starts hidden, and onInputReset hides it again.
        buttonConfirm.visibility = View.INVISIBLE
        buttonConfirm.setOnClickListener { _ ->
            signupConfirmViewModel.onConfirmEmail(codeInputView.getCode())
        }
        confirmStatus = root.findViewById(R.id.confirmStatus)

        codeInputView.listeners.add(object : CodeInputListener {
            override fun onInputReset() {
                // Makes the input editable again, restores the default underline colour, and
                // clears both status texts and the error, so a fresh attempt shows no leftover
                // messages.
                with(codeInputView) {
                    isEditable = true
                    setUnderlineColor(ContextCompat.getColor(
                        App.context,
                        R.color.signupEditTextLineColor
                    ))
                    confirmStatus.text = ""
                    setError(null)
                    descriptionStatusText.text = ""
                    buttonConfirm.visibility = View.INVISIBLE
                }
            }

            override fun onCodeChanged() {
                with(signupConfirmViewModel) {
                    // Resend is enabled only when the code has exactly four characters. For
                    // example, "1234" sets true, while "123" or a null code sets false.
                    val code = codeInputView.getCode()
                    isResendEnabled.value =
                        if (code == null || code.length != 4) false
                        else true
                }
            }
        })

        // Focus is requested here and again in onResume. This way the code field has focus when
        // the screen first appears and whenever it returns to the foreground.
        codeInputView.requestFocus()

        // EVENTS
        with(signupConfirmViewModel) {
            // Each observer is bound to viewLifecycleOwner, so it is removed when the view is
            // destroyed. The next onCreateView registers it again without creating duplicates.
            isSubmitEnabled.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 4))
            timer.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 5))
            userData.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 6))
            isLoading.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 7))
            isResendEnabled.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 8))
            isError.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 9))
            attempts.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 10))
            logoRes.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 0))
            logoWidthPercent.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 1))
            logoScaleSmall.observe(viewLifecycleOwner, SignupConfirmObserver(this@SignupConfirmFragment, 2))
            val guideline: Guideline = root.findViewById(R.id.descriptionGuide)
            logoScaleLarge.observe(viewLifecycleOwner, object : Observer<Float?> {
                override fun onChanged(value: Float?) {
                    // If the scale is null, the guideline is placed at 0 percent of its parent, so
                    // the description starts at that edge.
                    guideline.setGuidelinePercent(value ?: 0f)
                }
            })
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        codeInputView.requestFocus()
    }
}
