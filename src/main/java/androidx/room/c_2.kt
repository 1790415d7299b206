/*
 * Subscribes a messaging client to one topic and records the outcome. apply calls execute on the
 * client with the stored topic name. onComplete logs a failure, or on success saves the topic in
 * the current region's private preferences and then logs.
 */
package androidx.room

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import mapping.MappingFunction
import messaging.MessagingClient
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

class c_2(
    val topicName: String,
) : MappingFunction<Any?, Any?>, OnCompleteListener<Void> {

    override fun apply(client: Any?): Any? {
        (client as MessagingClient).execute(topicName)
        // The client call's result is not passed on.
        return null
    }

    override fun onComplete(task: Task<Void>) {
        val topic = topicName

        // On failure nothing is written, so any topic saved earlier for this region stays.
        if (!task.isSuccessful) {
            Logging.log("LOGIN", "TOPIC " + topic + " SUBSCRIBE FAIL", false)
            return
        }

        // Remember the subscribed topic in the current region's settings
        App
            .getContext()
            .getSharedPreferences(
                SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup),
                Context.MODE_PRIVATE
            )
            .edit()
            .putString("topic-notification", topic)
            .commit()

        // Logged only after the synchronous commit has returned.
        Logging.log("LOGIN", "TOPIC " + topic + " SUBSCRIBE", false)
    }
}
