/*
 * Backs the feedback form with LiveData flags for each field's validity, the field values to
 * prefill, the suggestion list and the sent state. Creating the view model starts
 * FeedbackSubjectsTask on viewModelScope, and sendFeedback hands the form to runFeedbackSendJob on
 * the same scope. The checks here and in the companion decide card length validity, text cleanup
 * and e-mail acceptance.
 */
package ru.cyvezo.transport.fragment

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.FeatureFlags
import app.prefs.SessionManager
import app.ui.FeedbackSubjectsTask
import app.ui.runFeedbackSendJob
import android.content.Context
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider
import java.util.regex.Pattern

class FeedbackFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val error = MutableLiveData<ViewModelException?>()
    val suggestions = MutableLiveData<List<String>>()
    val loading = MutableLiveData(false)

    val titleValid: MutableLiveData<Boolean> = MutableLiveData(false)

    val messageValid: MutableLiveData<Boolean> = MutableLiveData(false)

    val nameValid: MutableLiveData<Boolean> = MutableLiveData(false)

    val emailValid: MutableLiveData<Boolean> = MutableLiveData(false)

    val phoneValid: MutableLiveData<Boolean> = MutableLiveData(false)

    val cardValid: MutableLiveData<Int> = MutableLiveData() // the photo icon the form shows (an image resource)

    /** Card number, e-mail and message to put into the form, in that order. */
    val fieldValues = MutableLiveData<List<String>>()

    /** Becomes true once a message has been sent. */
    val sent = MutableLiveData(false)

    /** Checks the form and, when every field is valid, sends it with the optional photo. */
    fun sendFeedback(subject: String, context: Context, phone: String, email: String, message: String, attachment: ByteArray?) {
        viewModelScope.launch { runFeedbackSendJob(subject, context, phone, email, message, attachment) }
    }

    val allowedLengths = FeatureFlags.cardNumbers

    /**
     * Whitespace is removed before counting, and empty input counts as valid. For example, "1234
     * 5678" becomes 8 characters and is valid only when allowedLengths is empty or holds 8.
     */
    fun isLengthValid(text: String): Boolean {
        val patternSpaces = Pattern.compile("\\s+")
        val stripped = patternSpaces.matcher(text).replaceAll("")
        if (stripped.isEmpty() == false)
        {

            if (allowedLengths.isNotEmpty() && allowedLengths.contains(stripped.length).not())
                return false
        }
        return true
    }



    /**
     * Starts as soon as the view model is built and is tied to its scope, so it stops when the
     * view model is cleared.
     */
    init {
        viewModelScope.launch {
            FeedbackSubjectsTask(this@FeedbackFragmentViewModel).run(this)
        }

    }

    companion object {
        // drops surrogate halves, non-spacing marks and other symbols
        fun stripMarksAndSymbols(input: String): String {
            val resultBuilder : MutableList<Char> = mutableListOf()
            for (c in input.trim().toCharArray()) {
                val type = Character.getType(c)
                // Character.getType returns an Int while the category constants are Byte, hence
                // the conversion. Both halves of a surrogate pair are dropped, so a character
                // outside the basic plane disappears whole.
                when (type.toByte()) {
                    Character.SURROGATE,
                    Character.NON_SPACING_MARK,
                    Character.OTHER_SYMBOL
                    -> continue
                    else -> resultBuilder.add(c)
                }

            }
            return String(resultBuilder.toCharArray())
        }

        fun isValidEmail(email:  String): Boolean {
            if(Patterns.EMAIL_ADDRESS.matcher(email).matches())
                return true
            // An empty address passes only when the session already has a user id.
            if(SessionManager.hasUserId() && email.isEmpty())
                return true
            return false
        }
    }
}
