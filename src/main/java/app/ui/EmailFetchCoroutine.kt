/*
 * Posts the session's stored email to the view model's email LiveData, dropping any exception
 * raised while reading it.
 */
package app.ui

import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.SignupEmailFragmentViewModel

class EmailFetchCoroutine(val viewModel: SignupEmailFragmentViewModel) {

    suspend fun run() {
        try {
            viewModel.email.postValue(SessionStore.session.getEmail())
        } catch (e: Exception) {
            // ignore
        }
    }
}
