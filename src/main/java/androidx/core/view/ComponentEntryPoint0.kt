package androidx.core.view

import android.view.View

/**
 * Told about an event on a view.
 */
interface ComponentEntryPoint0 {
    fun onViewEvent(view: View)
}
