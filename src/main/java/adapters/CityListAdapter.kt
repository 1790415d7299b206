/*
 * Shows a list of MapListItem entries as rows with a name and a selection mark, and marks the row
 * whose id equals the selectedId given at construction. Rows are inflated from city_item. A tap on
 * a row passes the item at the holder's current position to onItemClickListener, if one is set.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.ps55.omka.R

class CityListAdapter(
    val items: MutableList<MapListItem>,
    private val selectedId : Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val ITEM_TYPE = 0
    }

    var onItemClickListener: ((item: MapListItem)->Unit)? = null

    override fun getItemCount(): Int  = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as CityViewHolder
        with(holder) {
            val item = items[position]
            cityNameText.text = item.name
            // INVISIBLE keeps the mark's space, so names line up whether or not a row is selected.
            // Both branches are set because holders are reused for other items.
            selectFlag.visibility = if(item.id == selectedId) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        CityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.city_item, parent, false))

    inner class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cityNameText: TextView  = itemView.findViewById(R.id.cityName)
        val selectFlag: ImageView  = itemView.findViewById(R.id.select_flag)

        init {
            itemView.setOnClickListener { view ->
                with(view) {
                    this@CityListAdapter.onItemClickListener?.invoke(items[adapterPosition])
                }
            }
        }
    }
}
