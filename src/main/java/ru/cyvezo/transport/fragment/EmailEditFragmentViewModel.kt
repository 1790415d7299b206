/*
 * Holds the state for editing the account email. On creation it runs OnlineProfileUpdateTask for
 * this view model, and saveEmail launches the profile update job. The helpers clean the input,
 * check its format, and enable saving only for a valid address that differs from the stored one.
 */
package ru.cyvezo.transport.fragment

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.SessionStore
import app.ui.OnlineProfileUpdateTask
import app.ui.runEmailUpdateProfileJob
import kotlinx.coroutines.launch
import java.util.Locale
import ru.cyvezo.transport.WorkerProvider

class EmailEditFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val editable = MutableLiveData(true)
    val error = MutableLiveData<ViewModelException>()
    val loading = MutableLiveData(false)
    val codeSent = MutableLiveData(false)
    val emailInvalid = MutableLiveData(false)
    val canSave = MutableLiveData(false)
    val saved = MutableLiveData(false)

    init {
        viewModelScope.launch {
            OnlineProfileUpdateTask(this@EmailEditFragmentViewModel).run(this)
        }
    }

    fun saveEmail(email: String) {
        viewModelScope.launch { runEmailUpdateProfileJob(email) }
    }

    /** Trims and drops surrogates, combining marks and other symbols such as emoji. */
    fun removeFormatChars(text: String): String = text.trim().filter {
        // Emoji are surrogate pairs, so "  a😀 " trims to "a😀" and then filters to "a".
        Character.getType(it) !in listOf(Character.SURROGATE.toInt(), Character.NON_SPACING_MARK.toInt(), Character.OTHER_SYMBOL.toInt())
    }

    fun validateEmail(email: String) {
        // matches() requires the whole string to fit Android's EMAIL_ADDRESS pattern.
        emailInvalid.value = !Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun checkEmailChanged(email: String) {
        canSave.value = true
                && SessionStore.getEmail().lowercase(Locale.getDefault()) != email.lowercase(Locale.getDefault())
                && emailInvalid.value != true
    }
}
