/*
 * Relays the result of a confirmation screen back to the caller. The screen is started from a
 * PendingIntent passed in the intent extras, and the result goes to a ResultReceiver also taken
 * from the extras. onCreate launches the confirmation once, and onActivityResult forwards its
 * result code and extras before finishing. Launch failures are reported straight away instead.
 */
package ru.rustore.sdk.core.presentation

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

/**
 * Промежуточная Activity, которая позволяет показать пользователю внутренний диалог RuStore
 * и получить результат действия пользователя. Результат возвращается в [resultReceiver]
 */
internal class RuStoreCoreDialogWrapperActivity : Activity() {

    lateinit var resultReceiver: ResultReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read on every creation, including after recreation, so onActivityResult can still reach
        // the receiver; a missing extra crashes with IllegalArgumentException.
        resultReceiver = intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)
            ?: throw IllegalArgumentException("Required value was null.")

        // A saved state means the confirmation was already launched before recreation, so
        // launching again would show it twice.
        if (savedInstanceState == null) {
            val confirmationPendingIntent = intent.getParcelableExtra<PendingIntent>(KEY_CONFIRMATION_PENDING_INTENT)
                ?: throw IllegalArgumentException("Required value was null.")

            try {
                // Request code 0 matches RC_CONFIRM, which onActivityResult checks.
                startIntentSenderForResult(confirmationPendingIntent.intentSender, 0, null, 0, 0, 0)
            } catch (e: ActivityNotFoundException) {
                Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity")
                // Result code 2 reports that no activity could handle the confirmation
                resultReceiver.send(2, null)
                finish()
            } catch (e: IntentSender.SendIntentException) {
                Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity")
                // A failed send is reported to the caller as RESULT_CANCELED, which is 0.
                resultReceiver.send(RESULT_CANCELED, null)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_CONFIRM) {
            val resultData = data?.extras

            Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity")
            // The confirmation's result code passes through unchanged, with its extras, or null if
            // it returned no data.
            resultReceiver.send(resultCode, resultData)

            finish()
        }
    }

    private companion object {
        private const val KEY_RESULT_RECEIVER = "RESULT_RECEIVER"
        private const val KEY_CONFIRMATION_PENDING_INTENT = "CONFIRMATION_PENDING_INTENT"

        private const val RC_CONFIRM = 0
    }
}
