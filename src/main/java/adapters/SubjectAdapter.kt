/*
 * Lists plain strings in a RecyclerView and shows a flag on every entry equal to selectedId. The
 * click listener is attached once per holder in its init block rather than on each bind, and it
 * receives the adapter and the holder. Because selectedId is fixed at construction, the flag can
 * only move to another entry through a new adapter.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.ps55.omka.R

class SubjectAdapter(
    val items: List<String>,
    val selectedId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemSelected: ((String) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    inner class FeedbackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.feedbackName)
        val selectedFlag: ImageView = itemView.findViewById(R.id.select_flag)

        init {
            itemView.setOnClickListener(
                com.google.android.material.snackbar.a_2(7, this@SubjectAdapter, this)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as FeedbackViewHolder
        val item = items[position]
        viewHolder.nameText.setText(item)
        // Visibility is set both ways on every bind, so a recycled holder never keeps a flag from
        // a previous row.
        viewHolder.selectedFlag.visibility = if (item != selectedId) View.INVISIBLE else View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.feedback_item, parent, false)
        return FeedbackViewHolder(itemView)
    }
}
