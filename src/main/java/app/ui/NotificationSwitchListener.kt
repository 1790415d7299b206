/*
 * Handles two settings switches, chosen by mode, and stores push preferences in the
 * SharedPreferences group for the current SessionStore region. Mode 0 subscribes to or
 * unsubscribes from the Firebase Messaging topic saved under "topic-notification", stores the news
 * choice and copies it into SessionStore. Any other mode stores the notification choice and clears
 * two CryptoUtils fields. Both branches write with commit, so each save finishes before the next
 * step runs.
 */
package app.ui

import android.content.Context.MODE_PRIVATE
import android.widget.CompoundButton
import androidx.core.content.edit
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import com.google.firebase.messaging.FirebaseMessaging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * mode is fixed at construction: 0 selects the news branch, and every other value selects the
 * notification branch.
 */
class NotificationSwitchListener(val mode: Int) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        when (mode) {
            // News switch: (un)subscribes the stored topic and saves the choice
            0 -> {
                // Any exception in this branch is swallowed, so a failing topic call also skips
                // saving the preference and updating SessionStore.
                try {
                    if (!isChecked) {
                        val topic = App.getContext().let {
                            it.getSharedPreferences(
                                SettingsKeys.getRegionalSettingsGroupName(SessionStore.region),
                                MODE_PRIVATE
                            )
                        }.getString("topic-notification", "")
                        // An empty or missing topic skips Firebase but still saves the switch
                        // state below.
                        if (!topic.isNullOrEmpty()) {
                            val mess = FirebaseMessaging.getInstance()
                            mess.unsubscribeFromTopic(
                                App.getContext().getSharedPreferences(
                                    SettingsKeys.getRegionalSettingsGroupName(SessionStore.region),
                                    MODE_PRIVATE
                                ).getString("topic-notification", "")!!
                            )
                        }
                    } else {
                        val topic = App.getContext().let {
                            it.getSharedPreferences(
                                SettingsKeys.getRegionalSettingsGroupName(SessionStore.region),
                                MODE_PRIVATE
                            )
                        }.getString("topic-notification", "")
                        // Same guard as the unsubscribe path: only a stored, non-empty topic is
                        // subscribed.
                        if (!topic.isNullOrEmpty()) {
                            val mess = FirebaseMessaging.getInstance()
                            mess.subscribeToTopic(
                                App.getContext().getSharedPreferences(
                                    SettingsKeys.getRegionalSettingsGroupName(SessionStore.region),
                                    MODE_PRIVATE
                                ).getString("topic-notification", "")!!
                            )
                        }
                    }
                    val sharedPreferences = App.getContext().let {
                        it.getSharedPreferences(
                            SettingsKeys.getRegionalSettingsGroupName(SessionStore.region),
                            MODE_PRIVATE
                        )
                    }
                    // commit = true writes synchronously on the calling thread, before
                    // SessionStore is updated.
                    sharedPreferences.edit(commit = true) { putBoolean("prf-push-news", isChecked) }
                    SessionStore.pushNews = isChecked
                } catch (e: Exception) {
                }
            }

            // Notification switch: saves the choice and drops the cached values
            else -> {
                // Unlike mode 0, this branch has no try, so a failure here propagates to the
                // caller.
                val sharedPreferences = App.getContext().let {
                    it.getSharedPreferences(
                        SettingsKeys.getRegionalSettingsGroupName(SessionStore.region),
                        MODE_PRIVATE
                    )
                }
                sharedPreferences.edit(commit = true) { putBoolean("prf-push-notification", isChecked) }
                CryptoUtils.cachedValue = null
                CryptoUtils.secretKey = null
            }
        }
    }
}
