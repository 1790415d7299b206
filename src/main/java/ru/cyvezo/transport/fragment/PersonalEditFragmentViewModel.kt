/*
 * Holds the state of a profile edit form. init loads the profile through
 * PersonalProfileSyncCoroutine, and save hands the new names to updateProfileFields. checkChanged
 * and removeFormatChars work only on local values.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.error.ViewModelException
import app.prefs.SessionStore
import app.ui.PersonalProfileSyncCoroutine
import app.ui.updateProfileFields
import kotlinx.coroutines.launch
import ru.cyvezo.transport.WorkerProvider

class PersonalEditFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val changed = MutableLiveData(false)
    val editing = MutableLiveData(true)
    val nameValid = MutableLiveData(false)
    val phoneValid = MutableLiveData(false)
    val profile = MutableLiveData<ViewModelException>()

    init {
        viewModelScope.launch {
            loadProfile()
        }
    }

    /**
     * Public and suspending, so a caller can run the profile load again from its own coroutine.
     */
    suspend fun loadProfile() = PersonalProfileSyncCoroutine(this)()

    fun save(firstName: String, lastName: String) {
        viewModelScope.launch { updateProfileFields(firstName, lastName, this@PersonalEditFragmentViewModel) }
    }

    fun checkChanged(newFName: String, newLName: String) {
        // The comparison is exact and case-sensitive, and a change in either name is enough to set
        // changed to true.
        changed.value = (SessionStore.firstName != newFName) || (SessionStore.lastName != newLName)
    }

    fun removeFormatChars(unformatted: String): String {
        // Empty input is returned as it is. Otherwise the text is trimmed before filtering, so "
        // Ann " becomes "Ann", and a string of only filtered characters ends empty.
        if (unformatted.isEmpty()) return unformatted
        // drops surrogate halves, combining marks and other symbols such as emoji
        return String(unformatted.trim()
            .toList()
            .filter { Character.getType(it) != Character.SURROGATE.toInt() &&
                    Character.getType(it) != Character.NON_SPACING_MARK.toInt() &&
                    Character.getType(it) != Character.OTHER_SYMBOL.toInt()
            }
            .toCharArray())

    }
}
