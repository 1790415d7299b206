/*
 * One object serves as the callback for many library interfaces: a lifecycle observer, task
 * success, failure and completion listeners, a length counter, a mapping function and a tab
 * configuration strategy. The kind fixed at construction picks the branch that some of these
 * methods take. Results go to shared state: region groups are written to SessionStore, task
 * outcomes are logged, and a dynamic link's URI is handed to PromoCampaignHelper.
 */
package androidx.room

import android.text.Editable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.android.play.core.tasks.Task
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.messaging.reporting.MessagingClientEventExtension
import mapping.MappingFunction
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.utils.PromoCampaignHelper
import ru.ps55.omka.R

/**
 * Shared callback implementation; [kind] selects what each callback method does.
 */
class b_2(
    val kind: Int,
) : MappingFunction<Any?, Any?>,
    TextInputLayout.LengthCounter,
    com.google.android.datatransport.Transformer<Any?, Any?>,
    androidx.lifecycle.Observer<Any?>,
    com.google.android.gms.tasks.OnSuccessListener<Any?>,
    com.google.android.gms.tasks.OnFailureListener,
    com.google.android.play.core.tasks.OnCompleteListener<Void>,
    com.google.android.play.core.tasks.OnFailureListener,
    com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy {

    override fun apply(client: Any?): Any? {
        // Kind 3 returns null without touching the argument. Any other kind casts it to
        // MessagingClientEventExtension and serializes it, so an argument of another type throws
        // ClassCastException.
        return when (this.kind) {
            3 -> null
            else -> (client as MessagingClientEventExtension).toByteArray()
        }
    }

    override fun onChanged(data: Any?) {
        // The unchecked cast relies on the observed data being a list of RegionItem. A null value
        // is ignored and leaves the previous ids in place.
        val regionList = data as List<RegionItem>?

        if (regionList != null) {
            // Replaces the whole id list with each item's group, in the same order and keeping
            // duplicates.
            SessionStore.regionIds = regionList.map { it.group }
        }
    }

    override fun countLength(charSequence: Editable?): Int {
        // A null Editable counts as zero characters.
        return charSequence?.length ?: 0
    }

    /**
     * Runs on every completion, whether the task succeeded or not.
     */
    override fun onComplete(task: Task<Void>) {
        Logging.log("REVIEW", "FLOW OK", false)
    }

    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Kind 21 leaves the tab as it is. Every other kind gives it the selector background.
        when (this.kind) {
            21 -> Unit
            else -> {
                tab.view.setBackgroundResource(R.drawable.banner_circle_selector)
            }
        }
    }

    override fun onFailure(e: Exception) {
        // Kinds 16 and 18 log the same dynamic-link failure. All other kinds log under REVIEW. The
        // exception itself is never logged.
        when (this.kind) {
            16 -> {
                Logging.log("DynamicLinks", "FAIL", false)
            }
            18 -> {
                Logging.log("DynamicLinks", "FAIL", false)
            }
            else -> {
                Logging.log("REVIEW", "FLOW KO", false)
            }
        }
    }

    override fun onSuccess(pendingDynamicLinkData: Any?) {
        // Both branches run identical code, so kind does not change what happens here. Null data
        // gives a null uri, which is logged and passed on. Any exception from the helper is
        // swallowed.
        when (this.kind) {
            15 -> {
                val data = pendingDynamicLinkData as PendingDynamicLinkData?
                try {
                    val uri = data?.let { it.getLink() }
                    Logging.log("DynamicLinks", "SUCCESS | $uri", true)
                    PromoCampaignHelper.applyCampaignFromUri(uri)
                } catch (e: Exception) {
                }
            }
            else -> {
                val data = pendingDynamicLinkData as PendingDynamicLinkData?
                try {
                    val uri = data?.let { it.getLink() }
                    Logging.log("DynamicLinks", "SUCCESS | $uri", true)
                    PromoCampaignHelper.applyCampaignFromUri(uri)
                } catch (e: Exception) {
                }
            }
        }
    }
}
