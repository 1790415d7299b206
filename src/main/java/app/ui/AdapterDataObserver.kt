/*
 * Overrides only full-data-change events, deferring each to the superclass handling.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView

class AdapterDataObserver() : RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        super.onChanged()
    }
}
