/*
 * Edits a first and last name in a small form backed by PersonalEditFragmentViewModel. Every
 * keystroke in either field sends both current values to checkChanged, and the save button or the
 * keyboard's Done action on the last-name field sends them to save. Five view-model LiveData
 * streams are observed through ProfileEditObserver instances, each given this fragment and a
 * distinct number. The toolbar home action hides the keyboard and then defers to the parent
 * ProfileFragment's handleBack.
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
import androidx.fragment.app.viewModels
import app.ui2.ProfileFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.cyvezo.transport.fragment.PersonalEditFragmentViewModel
import ru.ps55.omka.R

class NameFragment : InjectedFragmentJ() {

    /**
     * viewModels() scopes the view model to this fragment, so it outlives view recreation but is
     * separate from any parent's instance.
     */
    val viewModel: PersonalEditFragmentViewModel by viewModels()

    lateinit var buttonSave: Button
    lateinit var editFirstName: TextInputEditText
    lateinit var editLastName: TextInputEditText

    companion object {
        private const val INITIAL_INDEX = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val root = inflater.inflate(R.layout.fragment_personal_edit, container, false)

        editFirstName = root.findViewById(R.id.editFirstName)
        editLastName = root.findViewById(R.id.editSecondName)

        val firstNameLayout: TextInputLayout = root.findViewById(R.id.firstNameInputLayout)
        val secondNameLayout: TextInputLayout = root.findViewById(R.id.secondNameInputLayout)

        buttonSave = root.findViewById(R.id.buttonSave)

        // The lambda returns true for every action id, so all editor actions are consumed; only
        // Done triggers the save path, reusing the button's click listener.
        editLastName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) buttonSave.callOnClick()
            true
        }

        buttonSave.setOnClickListener {
            viewModel.save(editFirstName.text.toString(), editLastName.text.toString())
        }

        editFirstName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Both fields are read rather than p0, so checkChanged always sees the complete pair
            // whichever field changed.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewModel.checkChanged(editFirstName.text.toString(), editLastName.text.toString())
            }
        })

        editLastName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewModel.checkChanged(editFirstName.text.toString(), editLastName.text.toString())
            }
        })

        // Observing with viewLifecycleOwner drops these observers when the view is destroyed, so a
        // recreated view does not stack duplicate observers.
        viewModel.changed.observe(viewLifecycleOwner, ProfileEditObserver(this, 0))
        viewModel.editing.observe(viewLifecycleOwner, ProfileEditObserver(this, 1))
        viewModel.phoneValid.observe(viewLifecycleOwner, ProfileEditObserver(this, 2))
        viewModel.profile.observe(viewLifecycleOwner, ProfileEditObserver(this, 3))
        viewModel.nameValid.observe(viewLifecycleOwner, ProfileEditObserver(this, 4))

        // Without this, onOptionsItemSelected is not called for this fragment.
        setHasOptionsMenu(true)

        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned unchanged, so handling home here does not by itself
        // report the item as consumed.
        val res = super.onOptionsItemSelected(item)
        if (item.itemId == android.R.id.home){
            // Any failure, including currentFocus being null under !!, is swallowed so navigation
            // back still runs.
            try {
                val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    requireActivity().currentFocus!!.windowToken, 0
                )
            } catch (_: Exception){ }
            (requireParentFragment() as ProfileFragment).handleBack()
        }
        return res
    }

}
