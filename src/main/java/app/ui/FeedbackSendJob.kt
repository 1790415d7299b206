/*
 * Validates a feedback form and sends it through the network worker. Each flag is set true when
 * its check fails: phoneValid when the subject still equals the placeholder string, messageValid
 * when the whitespace-stripped phone fails isLengthValid, nameValid when the email fails
 * isValidEmail, and emailValid when the message is empty. An empty message returns before the
 * other flags are consulted, and any raised flag stops the send.
 */
package app.ui

import android.content.Context
import app.util.ViewModelHelpers
import java.util.regex.Pattern
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel
import ru.ps55.omka.R
import kotlin.coroutines.coroutineContext

suspend inline fun FeedbackFragmentViewModel.runFeedbackSendJob(
    subject: String,
    context: Context,
    phone: String,
    email: String,
    message: String,
    attachment: ByteArray?
) {
    try {
        val newSubject = subject == context.resources.getString(R.string.feedbackSelectSubject)
        phoneValid.setValue(newSubject)

        // For example, "12 34" becomes "1234" before both the length check and sending.
        val phoneDigits = Pattern.compile("\\s+").matcher(phone).replaceAll("")
        messageValid.setValue(!isLengthValid(phoneDigits))
        nameValid.setValue(!FeedbackFragmentViewModel.isValidEmail(email))

        if (message.isEmpty()) {
            emailValid.setValue(true)
            return
        }
        emailValid.setValue(false)

        if (nameValid.value == true || messageValid.value == true || phoneValid.value == true) return

        loading.setValue(true)
        // An empty email or phone is sent as null rather than an empty string.
        cityExport.getNetworkWorker().sendFeedback(subject, if (email.isNotEmpty()) email else null, if (phoneDigits.isNotEmpty()) phoneDigits else null, message, attachment)
        loading.setValue(false)
        sent.setValue(true)
    } catch (e: Exception) {
        if (coroutineContext.isActive) {
            loading.setValue(false)
            ViewModelHelpers.postError(e, false, error)
        }
    }
}
