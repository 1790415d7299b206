/*
 * Hosts an email edit form. onCreateView inflates the layout, binds the input field, its layout
 * wrapper, a confirmation text and a button, and wires them to EmailEditFragmentViewModel. Each
 * text change re-runs the view model's email checks. Six view model streams are observed with the
 * view's lifecycle, so their updates stop once the view is destroyed. In the menu, the home item
 * returns to the parent ProfileFragment and any other item triggers the field's done action.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.viewModels
import app.ui2.ClickDispatcher
import app.ui2.ProfileFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel
import ru.ps55.omka.R

class EmailEditFragment: HiltFragmentDelta() {

    /**
     * Scoped to this fragment by viewModels(), so it outlives view recreation but not the fragment
     * itself.
     */
    val viewModel: EmailEditFragmentViewModel by viewModels()

    /**
     * These views are assigned in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var getCodeButton: Button
    lateinit var editEmail: TextInputEditText
    lateinit var emailInputLayout: TextInputLayout
    lateinit var emailConfirmText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val compositeView = inflater.inflate(R.layout.fragment_email_edit, container, false)
        editEmail = compositeView.findViewById(R.id.editEmail)
        emailInputLayout = compositeView.findViewById(R.id.emailInputLayout)
        emailConfirmText = compositeView.findViewById(R.id.emailConfirmText)
        getCodeButton = compositeView.findViewById(R.id.buttonGetCode)
        getCodeButton.setOnClickListener(ClickDispatcher(this, 6))
        editEmail.setOnEditorActionListener(EditorActionHandler(this, 2))

        editEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Reads the field's current text rather than the callback argument, so both view model
            // checks receive the same full string on every change.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.validateEmail(editEmail.text.toString())
                viewModel.checkEmailChanged(editEmail.text.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        editEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs after the edit has been applied, validating the Editable passed in.
            override fun afterTextChanged(s: Editable?) {
                viewModel.validateEmail(s.toString())

            }
        })
	
	    // Bound to viewLifecycleOwner, so these observers are dropped with the view and registered
	    // again each time onCreateView runs.
	    viewModel.editable.observe(viewLifecycleOwner, ProfileStateObserver(this, 0))
	    viewModel.codeSent.observe(viewLifecycleOwner, ProfileStateObserver(this, 1))
	    viewModel.error.observe(viewLifecycleOwner, ProfileStateObserver(this, 2))
	    viewModel.saved.observe(viewLifecycleOwner, ProfileStateObserver(this, 3))
	    viewModel.emailInvalid.observe(viewLifecycleOwner, ProfileStateObserver(this, 4))
	    viewModel.canSave.observe(viewLifecycleOwner, ProfileStateObserver(this, 5))

        // Without this, onOptionsItemSelected below is not called for this fragment.
        setHasOptionsMenu(true)

        // Initial focus goes to the confirmation text, not to the email field.
        emailConfirmText.requestFocus()

        return compositeView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned unchanged whichever branch runs below.
        val result = super.onOptionsItemSelected(item)
        when (item.itemId) {
            // Hides the keyboard, then hands back navigation to the parent, which must be a
            // ProfileFragment or the cast throws.
            android.R.id.home -> {
                try {
                    val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // If nothing has focus, the !! throws; the catch lets back navigation go on
                    // without hiding the keyboard.
                    inputMethodManager.hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, 0)
                } catch (ignored: Exception) {
                }
                (requireParentFragment() as ProfileFragment).handleBack()
            }
            else -> {
                // Sends the done action to the field, which reaches the EditorActionHandler
                // registered in onCreateView.
                editEmail.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
        }
        return result
    }

    companion object
}
