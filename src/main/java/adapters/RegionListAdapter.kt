/*
 * Lists regions by name and shows a check icon on every row whose id equals selectedRegionId. A
 * row tap passes that row's RegionItem to onRegionSelected.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.ps55.omka.R

class RegionListAdapter(
    val regions: List<RegionItem>,
    private val selectedRegionId: Int
) : RecyclerView.Adapter<RegionListAdapter.RegionViewHolder>() {

    var onRegionSelected: ((RegionItem) -> Unit)? = null

    inner class RegionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.cityName)
        val checkIcon: ImageView = view.findViewById(R.id.select_flag)

        init {

            view.setOnClickListener {
                onRegionSelected?.invoke(regions[adapterPosition])
            }
        }

    }

    override fun getItemCount(): Int = regions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.region_item, parent, false)
        return RegionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        val region = regions[position]
        holder.titleView.text = region.name

        // The selected id is fixed at construction, so showing a different selection needs a new
        // adapter.
        val isSelected = region.id == selectedRegionId
        // INVISIBLE keeps the icon's space in the layout, so unselected rows line up with the
        // selected one.
        holder.checkIcon.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

    }

}
