/*
 * Sends the email notification choice to the session worker as 1 when allowed and 0 otherwise; an
 * exception from the call is swallowed.
 */
package app.ui

import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel

class EmailNotificationsCoroutine(val viewModel: NotificationsFragmentViewModel, val isEmailNotificationAllowed: Boolean) {
    suspend fun run() {
        try {
            viewModel.cityExport.getSessionWorker().setProfileEmailNotify(
                if (isEmailNotificationAllowed)
                    1
                else
                    0)
        } catch (e: Exception) {

        }
    }
}
