/*
 * Shows a screen where the user enters a 4-digit code to confirm a new email address. The code
 * goes to the view model when the keyboard's Done action fires or the confirm button is clicked.
 * The fragment then renders the view model's LiveData for loading, code validity, sending, the
 * countdown timer, errors and resend availability. The subtitle shows the pending new email, read
 * from the region's settings preferences. The action bar's back item hides the keyboard and hands
 * navigation to the parent ProfileFragment.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import app.error.ViewModelException
import app.prefs.SessionStore
import ui.codeinput.CodeInputListener
import ru.cyvezo.transport.App
import app.ui2.ProfileFragment
import ru.cyvezo.transport.fragment.EmailEditConfirmFragmentViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.utils.codeInputView.CodeInputView
import ru.ps55.omka.R

class EmailEditConfirmFragment : HiltFragmentBravo() {

    lateinit var descriptionText: TextView
    lateinit var descriptionStatusText: TextView
    lateinit var codeInputView: CodeInputView
    lateinit var buttonConfirm: Button
    lateinit var confirmStatus: TextView

    /**
     * Created by viewModels(), so it is scoped to this fragment and its state outlives view
     * recreation.
     */
    val viewModel: EmailEditConfirmFragmentViewModel by viewModels()

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The base result is discarded; this fragment inflates and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState)

        // Раздуваем макет
        val view = inflater.inflate(R.layout.fragment_email_edit_confirm, container, false)

        // =============================================================
        // ИНИЦИАЛИЗАЦИЯ: Компоненты ввода и отображения
        // =============================================================

        // 1. Описание
        descriptionText = view.findViewById(R.id.descriptionText)
        descriptionStatusText = view.findViewById(R.id.descriptionStatus)

        val str = getString(R.string.emailChangeConfirmSubtitle)

        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup)
        // A missing "prf-email-new" entry yields the "" default, so the subtitle is formatted with
        // an empty address rather than failing.
        val emailActual = App.getContext()
            .getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE)
            .getString("prf-email-new", "")

        descriptionText.text = String.format(str, emailActual ?: "")

        // 2. Установка слушателя действий
        // 2.1. Кодовое поле ввода (ОТПРАВКА по Enter)
        codeInputView = view.findViewById(R.id.codeInputView)
        codeInputView.setOnEditorActionListener(object : CodeInputView.EditorActionListener {
            override fun onEditorAction(v: Int): Boolean {
                // Only the Done action submits the code; returning false for any other action
                // leaves it to default handling.
                if (v == EditorInfo.IME_ACTION_DONE) {
                    viewModel.confirm(codeInputView.getCode())
                    return true
                }
                return false
            }
        })

        // 3. Кнопка Подтвердить
        buttonConfirm = view.findViewById(R.id.buttonConfirm)
        // Hidden until the codeValid observer reports a complete code.
        buttonConfirm.visibility = View.INVISIBLE
        buttonConfirm.setOnClickListener { viewModel.confirm(codeInputView.getCode()) }

        // 4. Установка слушателя изменения кода
        confirmStatus = view.findViewById(R.id.confirmStatus)
        codeInputView.listeners.add(object : CodeInputListener {
            override fun onCodeChanged() {
                // Valid only when exactly 4 characters are entered: "123" posts false and the
                // observer hides the button, "1234" posts true and shows it; a null code gives
                // null == 4, which is false.
                viewModel.codeValid.setValue(codeInputView.getCode()?.length == 4)
            }
            // Undoes what the error and loading observers set: re-enables input, restores the
            // normal underline colour, clears the error and both status texts and hides the
            // button.
            override fun onInputReset() {
                codeInputView.setEditable(true)
                codeInputView.setUnderlineColor(ContextCompat.getColor(
                    App.getContext(), R.color.signupEditTextLineColor))
                confirmStatus.text = ""
                codeInputView.error = null
                descriptionStatusText.text = ""
                buttonConfirm.visibility = View.INVISIBLE
            }
        })

        // Focuses the code field so input goes there at once; onResume repeats this when the
        // screen returns.
        codeInputView.requestFocus()

        // =============================================================
        // НАБЛЮДАТЕЛИ LiveData
        // =============================================================

        viewModel.loading.observe(viewLifecycleOwner) { t ->
            val isLoading = t as Boolean
            // While loading, input is locked, the status shows the sending text and the button is
            // hidden. When loading ends only editing is restored; the button reappears on the next
            // codeValid update.
            if (isLoading) {
                codeInputView.setEditable(false)
                descriptionStatusText.setText(R.string.sendingToEmail)
                buttonConfirm.visibility = View.INVISIBLE
            } else {
                codeInputView.setEditable(true)
            }
        }

        viewModel.codeValid.observe(viewLifecycleOwner) { t ->
            val isValid = t as Boolean
            if (isValid) buttonConfirm.visibility = View.VISIBLE else buttonConfirm.visibility = View.INVISIBLE
        }

        viewModel.sending.observe(viewLifecycleOwner) { t ->
            val sending = t as Boolean
            // Sending disables the button instead of hiding it, so it can stay visible but not
            // clickable.
            buttonConfirm.isEnabled = !sending
        }

        // The timer value both chooses the plural form and fills in the count, so 1 and 5 can give
        // differently worded footers; this overwrites the status text set while loading.
        viewModel.timer.observe(viewLifecycleOwner) { timerValue ->
            val str = resources.getQuantityString(
                R.plurals.emailChangeConfirmFooter,
                timerValue as Int,
                timerValue
            )
            descriptionStatusText.setText(str)
        }

        viewModel.error.observe(viewLifecycleOwner) { t ->
            val error = (t as ViewModelException?)?.exception?.message
            // Null or empty messages change nothing; a non-empty one is shown on the field with
            // the highlight underline and stays until onInputReset clears it.
            if (error != null && !error.isEmpty()) {
                codeInputView.error = error
                codeInputView.setUnderlineColor(ContextCompat.getColor(
                    App.getContext(), R.color.inputFieldHightlightColor))
            }
        }

        viewModel.resendEnabled.observe(viewLifecycleOwner) { t ->
            val enabled = (t as Boolean)
            // Links in the subtitle are clickable only while resend is enabled; a null movement
            // method turns link handling off.
            if (enabled) descriptionText.movementMethod = LinkMovementMethod.getInstance() else descriptionText.movementMethod = null
        }

        // Needed so this fragment receives onOptionsItemSelected for the home item.
        setHasOptionsMenu(true)

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base result is returned even when the home item is handled below.
        val handled = super.onOptionsItemSelected(item)

        // Кнопка "Назад" в ActionBar нажата
        if (item.itemId == android.R.id.home) {
            // currentFocus!! throws when nothing has focus; catching that lets the back navigation
            // still run.
            try {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, 0)
            } catch (ignored: Exception) {}

            // Requires the parent to be a ProfileFragment; any other parent makes the cast throw.
            val parent = requireParentFragment() as ProfileFragment
            parent.handleBack()
        }
        return handled
    }

    // =================================================================
    // СИСТЕМНЫЕ МЕТОДЫ
    // =================================================================

    override fun onResume() {
        super.onResume()

        // Переводим фокус на поле ввода кода
        codeInputView.requestFocus()
    }
}
