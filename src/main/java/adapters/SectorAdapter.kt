/*
 * Shows card sectors as tappable rows with a name, an icon looked up by sector, and a divider
 * hidden after the last row. Taps go to onSectorClick. Any failure while binding is swallowed,
 * which leaves the row as far as it was filled.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.api.models.card.CardSectorItem
import ru.ps55.omka.R

class SectorAdapter(private val context: Context, val sectors: List<CardSectorItem>) :
    RecyclerView.Adapter<SectorAdapter.SectorViewHolder>() {

    var onSectorClick: ((CardSectorItem) -> Unit)? = null

    override fun getItemCount() = sectors.size

    override fun onBindViewHolder(holder: SectorViewHolder, position: Int) {
        val iconView = holder.iconView
        try {

            // A new listener on each bind replaces the one from the row's previous item and
            // captures this bind's position.
            holder.clickerView.setOnClickListener {
                onSectorClick?.invoke(sectors[position])
            }

            val name =
                sectors[position].name

            holder.nameView.text = name

            try {
                // Builds a drawable name from the sector, so sector 3 gives ic_widget_sector_3.
                // getIdentifier returns 0 when no such drawable exists.
                val iconId = context.resources.getIdentifier(
                    "ic_widget_sector_" + sectors[position].sector,
                    "drawable",
                    context.packageName
                )
                // Throwing on 0 sends a missing icon down the same path as a lookup error, which
                // sets the default sector icon.
                if (iconId != 0) iconView.setImageResource(iconId) else throw Exception()
            } catch (e: Exception) {
                iconView.setImageResource(R.drawable.ic_widget_sector_def)
            }

            holder.dividerView.visibility =
                if (position == sectors.size - 1) View.INVISIBLE
                else View.VISIBLE
        } catch (e: Exception) {
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SectorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_sector_item, parent, false)
        return SectorViewHolder(view)
    }

    inner class SectorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView = itemView.findViewById<TextView>(R.id.sectorName)
        val iconView = itemView.findViewById<ImageView>(R.id.colorIcon)
        val dividerView = itemView.findViewById<View>(R.id.itemDivider)
        val clickerView = itemView.findViewById<View>(R.id.clicker)
    }
}
