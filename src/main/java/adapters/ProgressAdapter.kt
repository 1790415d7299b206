/*
 * Renders the load-state row of a paged list. Paging's LoadStateAdapter adds this row only while
 * loading or after an error. The indicator is visible only while loading, so after an error the
 * row stays with its indicator hidden.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.ps55.omka.R

class ProgressAdapter : LoadStateAdapter<ProgressAdapter.ProgressViewHolder>() {
    override fun onBindViewHolder(holder: ProgressViewHolder, loadState: LoadState) {
        holder.indicator.visibility = if (loadState == LoadState.Loading) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): ProgressViewHolder {
        return ProgressViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.progress_item, parent, false)
        )
    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val indicator: FrameLayout = view.findViewById(R.id.loadIndicator)
    }
}
