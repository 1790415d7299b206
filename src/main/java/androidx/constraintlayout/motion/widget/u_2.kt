/*
 * Runs one posted action chosen by the integer a, casting b and c to whatever types that branch
 * needs. The branches deliver a fetched typeface, rethrow a strict-mode violation, finish a
 * scheduled job, report a map error, wait for NFC, or set up the version-text animation. Any value
 * of a other than 1, 3, 4, 7 and 8 goes to the settings branch. Nothing is stored between runs, so
 * each call works only on the values passed to the constructor.
 */
package androidx.constraintlayout.motion.widget

import android.app.job.JobParameters
import android.graphics.Typeface
import android.nfc.NfcManager
import android.view.View
import android.view.animation.Animation
import android.content.Context
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation
import ru.brisarex.geo.data.MapError
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import app.ui.SettingsFragment
import app.ui.VersionScrollListener

/**
 * Runs one of several posted actions; [a] selects the action, [b] and [c] are its arguments.
 */
class u_2(
    @JvmField val a: Int,
    @JvmField val b: Any?,
    @JvmField val c: Any?
) : Runnable {

    override fun run() {
        when (a) {
            1 -> {
                (b as ResourcesCompat.FontCallback).onFontRetrieved(c as Typeface)
            }
            3 -> {
                // Throwing here raises the violation on whichever thread executes this Runnable,
                // which ends run.
                throw c as Violation
            }
            // Passing false tells the job scheduler that the job does not need to be rescheduled.
            4 -> {
                (b as JobInfoSchedulerService).jobFinished(c as JobParameters, false)
            }
            7 -> {
                (b as ru.brisarex.geo.mapssdk.error.HandlerMapErrorReporter).listener?.invoke(c as MapError)
            }
            8 -> {
                val activity = b as NewMainActivity
                // A null callback is allowed, in which case the loop still waits for NFC and then
                // returns without notifying anyone.
                val onResultInternal = c as NewMainActivity.ResultCallback?
                // Polls once a second until NFC is switched on, then notifies the callback.
                while (!activity.paused) {
                    // Each pass reads the adapter again, and a missing adapter or any exception
                    // while querying counts as disabled. If paused becomes true first, the loop
                    // ends and the callback is never called.
                    var enabled: Boolean
                    try {
                        val nfcManager = App.context.getSystemService(Context.NFC_SERVICE) as NfcManager
                        val adapter = nfcManager.getDefaultAdapter()
                        enabled = (adapter != null) && adapter.isEnabled()
                    } catch (e: Exception) {
                        enabled = false
                    }
                    if (!enabled) {
                        try {
                            // This blocks the running thread for one second on each pass, and an
                            // interrupt is swallowed so the loop simply checks again.
                            Thread.sleep(1000L)
                        } catch (e: InterruptedException) {
                        }
                    } else {
                        if (onResultInternal != null) {
                            onResultInternal.onResult()
                            return
                        }
                        return
                    }
                }
            }
            else -> {
                val versionFragment = b as SettingsFragment
                val animation = c as Animation
                // Animates the version text at once unless the content can be scrolled.
                try {
                    // Range is the distance the content can scroll. With a range of 1200 and an
                    // extent of 800, the listener gets 400, while equal values give 0 and the
                    // animation starts at once.
                    val range = versionFragment.scrollView.computeVerticalScrollRange() -
                        versionFragment.scrollView.computeVerticalScrollExtent()
                    if (range > 0) {
                        versionFragment.scrollView.setOnScrollChangeListener(VersionScrollListener(range, versionFragment))
                    } else {
                        versionFragment.versionText.startAnimation(animation)
                    }
                } catch (e: Exception) {
                    // If measuring or attaching the listener throws, the text is still animated at
                    // once.
                    versionFragment.versionText.startAnimation(animation)
                }
            }
        }
    }
}
