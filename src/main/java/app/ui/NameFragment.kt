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
import androidx.fragment.app.viewModels
import app.ui2.ProfileFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel
import ru.ps55.omka.R

class NameFragment : InjectedFragmentJ() {

    val viewModel: PersonalEditFragmentViewModel by viewModels()

    private lateinit var saveButton: Button
    private lateinit var firstNameEdit: TextInputEditText
    lateinit var lastNameEdit: TextInputEditText

    companion object {
        private const val INITIAL_INDEX = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val root = inflater.inflate(R.layout.fragment_personal_edit, container, false)

        firstNameEdit = root.findViewById(R.id.editFirstName)
        lastNameEdit = root.findViewById(R.id.editSecondName)

        val firstNameLayout: TextInputLayout = root.findViewById(R.id.firstNameInputLayout)
        val secondNameLayout: TextInputLayout = root.findViewById(R.id.secondNameInputLayout)

        saveButton = root.findViewById(R.id.buttonSave)

        lastNameEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) saveButton.callOnClick()
            // Returning true consumes every editor action, not only Done, so no other key action
            // reaches the default handling.
            true
        }

        saveButton.setOnClickListener {
            viewModel.save(firstNameEdit.text.toString(), lastNameEdit.text.toString())
        }

        firstNameEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Both watchers send both fields, so checkChanged always compares the full name
                // pair, whichever field was typed in.
                viewModel.checkChanged(firstNameEdit.text.toString(), lastNameEdit.text.toString())
            }
        })

        lastNameEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewModel.checkChanged(firstNameEdit.text.toString(), lastNameEdit.text.toString())
            }
        })

        viewModel.changed.observe(viewLifecycleOwner) {
            // The button is enabled while editing or once either name differs. The !! assumes
            // editing already holds a value when changed first emits; a null there would crash.
            saveButton.isEnabled = it || viewModel.editing.value!!
        }

        viewModel.editing.observe(viewLifecycleOwner) {
            // This mirrors the changed observer, so whichever LiveData fires last still computes
            // the same enabled state from both flags.
            saveButton.isEnabled = it || viewModel.changed.value!!
        }

        viewModel.phoneValid.observe(viewLifecycleOwner) {
            // The phone validity error is shown on the second name's layout, and passing null
            // clears it.
            secondNameLayout.showError(description = if (!it) getString(R.string.text_phone_invalid) else null)
        }

        viewModel.profile.observe(viewLifecycleOwner) { profile ->
            firstNameEdit.setText(profile.firstName)
            lastNameEdit.setText(profile.secondName)

            if ((profile.firstName + profile.secondName).isNotBlank()) {
                // Cursor goes to the end of the last name only when either name has text. An empty
                // profile leaves the fields untouched, so focus and cursor stay where they were.
                lastNameEdit.setSelection(profile.secondName.length)
            }
        }

        viewModel.nameValid.observe(viewLifecycleOwner) {
            firstNameLayout.showError(getString(R.string.text_first_name_invalid).takeIf { !it })
        }

        setHasOptionsMenu(true)

        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val res = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home){
            // currentFocus may be null when no view has focus. The !! then throws, the catch
            // swallows it, and back navigation still runs.
            try {
                val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    requireActivity().currentFocus!!.windowToken, 0
                )
            } catch (_: Exception){ }
            (requireParentFragment() as ProfileFragment).handleBack()
        }
        // The result of the superclass call is returned even when the home item was handled here.
        return res
    }

}
