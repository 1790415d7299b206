/*
 * Joins the given user strings with "|" and stores them under "virtual-card-user-set" in the
 * preferences group for the session's region group and region; any failure is silently ignored.
 */
package app.ui

import android.content.Context
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

fun saveCardSequence(users: List<String>) {
    try {
        val group = SettingsKeys.getRegionalVCardGroupName(
            SessionStore.regionGroup,
            SessionStore.region
        )
        val value = users.joinToString("|")

        App.getContext().getSharedPreferences(group, Context.MODE_PRIVATE)
            .edit().putString("virtual-card-user-set", value).commit()

    } catch (_: Exception) {}
}
