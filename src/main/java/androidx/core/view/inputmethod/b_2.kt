/*
 * Serves as one listener object for six callback interfaces, and each method casts the stored
 * target b to the type its callback needs. Only onChanged, execute and onSuccess read the selector
 * a, while the content, event-listener and accessibility callbacks ignore it. Both fields are
 * read-only, so every change happens on the target: view extras, fragment views, adapter data or
 * view-model location values.
 */
package androidx.core.view.inputmethod

import androidx.core.view.accessibility.AccessibilityViewCommand
import android.content.ClipData
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputContentInfo
import androidx.core.view.ViewCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import okhttp3.Call
import okhttp3.EventListener
import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import app.ui.NotificationsFragment
import app.ui.VirtualCardFragment2
import app.prefs.FeatureFlags
import app.prefs.Logging as Logger

/**
 * Listener shared by several callers; [a] selects the behaviour and [b] is its target.
 */
class b_2(
    @JvmField val b: Any?,
    @JvmField val a: Int
) : InputConnectionCompat.OnCommitContentListener, SynchronizationGuard.CriticalSection<Any?>, AccessibilityViewCommand, EventListener.Factory, OnSuccessListener<Any?>,
    Observer<Any?> {

    override fun onCommitContent(info: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        val view = b as View
        var optsBundle: Bundle? = bundle
        // Grants read access to the content and passes its info along in the extras.
        if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            // If the permission request throws, returning false tells the input method that the
            // content was not taken.
            try {
                info!!.requestPermission()
            } catch (e: Exception) {
                return false
            }
            val contentInfo = info!!.unwrap() as InputContentInfo
            // Copying the bundle keeps the added key out of the caller's bundle, and a null bundle
            // becomes a new empty one.
            optsBundle = if (optsBundle == null) {
                Bundle()
            } else {
                Bundle(optsBundle)
            }
            optsBundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }
        // The clip carries the description and the content URI, while the link URI and the extras
        // are set on the builder.
        val clip = ClipData(info!!.description, ClipData.Item(info.contentUri))
        val builder: androidx.core.view.ContentInfoCompat.Builder = if (Build.VERSION.SDK_INT >= 31) {
            androidx.core.view.ContentInfoCompat.Builder(clip, 2)
        } else {
            androidx.core.view.ContentInfoCompat.Builder(clip, 2)
        }
        builder.setLinkUri(info.linkUri)
        builder.setExtras(optsBundle)
        // performReceiveContent returns whatever the view did not consume, so null means
        // everything was taken and the method reports true.
        return ViewCompat.performReceiveContent(view, builder.build()) == null
    }

    /**
     * Every call gets the same listener instance, so events from all calls arrive at one object.
     */
    override fun create(call: Call): EventListener {
        return b as EventListener
    }

    override fun onChanged(value: Any?) {
        when (a) {
            12 -> {
                val settingsFragment = b as NotificationsFragment
                // True shows the news section and false removes it from layout.
                val visibility = if (value as Boolean) View.VISIBLE else View.GONE
                settingsFragment.newsTitle.setVisibility(visibility)
                settingsFragment.newsPushTitle.setVisibility(visibility)
                settingsFragment.newsEmailTitle.setVisibility(visibility)
                settingsFragment.newsPush.setVisibility(visibility)
                settingsFragment.newsEmail.setVisibility(visibility)
                settingsFragment.newsPushDivider.setVisibility(visibility)
                settingsFragment.newsEmailDivider.setVisibility(visibility)
            }
            15 -> {
                val cardListFragment = b as VirtualCardFragment2
                // A null map is treated as empty, so clearing the data also clears the adapter's
                // statuses.
                var hashMap = value as HashMap<*, *>?
                val adapter = cardListFragment.virtualCardAdapter
                if (hashMap == null) {
                    hashMap = HashMap<Any?, Any?>()
                }
                // The maps are compared by contents. If the old map is {"a"=1} and the new one is
                // {"a"=1}, no refresh or onUpdated call happens, but {"a"=2} would trigger both.
                if (hashMap != adapter.statusCodeByKey) {
                    adapter.statusCodeByKey = hashMap as Map<String, Int?>
                    adapter.notifyDataSetChanged()
                    adapter.onUpdated?.invoke(Unit)
                }
            }
        }
    }

    /**
     * The result of the chosen store or initializer call is returned as this critical section's
     * value.
     */
    override fun execute(): Any? {
        // Cases 1 and 2 pick the store operation. Any other value runs the work initializer.
        return when (a) {
            1 -> {
                (b as ClientHealthMetricsStore).loadClientMetrics()
            }
            2 -> {
                (b as EventStore).cleanUp()
            }
            else -> {
                (b as WorkInitializer).ensureContextsScheduled()
            }
        }
    }

    override fun onSuccess(value: Any?) {
        when (a) {
            7 -> {
                val model = b as LocationViewModel
                // A null location is ignored here, so the previous value stays.
                val location = value as Location?
                if (location != null) {
                    try {
                        model.location.setValue(location)
                    } catch (e: Exception) {

                    }
                }
            }
            else -> {
                val model2 = b as MapFragmentViewModel
                // Unlike branch 7, a null location is passed on here, so observers of this model
                // can receive null. Any exception from setValue is dropped in both branches.
                val location2 = value as Location?
                try {
                    model2.location.setValue(location2)
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Carries out the accessibility action as a click on the drag handle and returns whether the
     * click was handled.
     */
    override fun perform(view: View, args: AccessibilityViewCommand.CommandArguments?): Boolean {
        return (b as BottomSheetDragHandleView).performClick()
    }
}
