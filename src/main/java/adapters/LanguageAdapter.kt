/*
 * Lists language names, marks the one equal to selectedId, and reports taps through
 * onLanguageSelected.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.ps55.omka.R

class LanguageAdapter(
    val languages: List<String>,
    private val selectedId: String
) :
    RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    var onLanguageSelected: ((language: String) -> Unit)? = null

    override fun getItemCount() = languages.size

    override fun onBindViewHolder(
        holder: LanguageViewHolder,
        position: Int
    ) {
        val language = languages[position]
        holder.nameView.text = language
        // selectedId is compared with the list strings themselves, so it must use the same form
        // for its flag to show. With no match, every flag stays hidden.
        holder.selectedFlag.visibility =
            if (language == selectedId) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LanguageViewHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(
            R.layout.language_item, parent, false
        )
        return LanguageViewHolder(cellForRow)
    }

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The listener is set once per holder. bindingAdapterPosition is read at tap time, so
            // the reported language follows the row's current position.
            itemView.setOnClickListener {
                onLanguageSelected?.invoke(languages[bindingAdapterPosition])
            }
        }

        val nameView = itemView.findViewById<TextView>(R.id.languageName)
        val selectedFlag = itemView.findViewById<ImageView>(R.id.select_flag)
    }
}
