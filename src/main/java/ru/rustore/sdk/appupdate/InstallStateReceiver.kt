package ru.rustore.sdk.appupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.rustore.sdk.appupdate.model.InstallState

public class InstallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without extras are ignored.
        val extras = intent.extras ?: return
        // Any install state read from the extras ends in a NullPointerException.
        if (InstallState.of(extras) != null) throw NullPointerException()
    }
}
