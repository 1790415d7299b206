/*
 * Lists MapTag service points, each with a name, address, optional description, a not-working
 * notice, an optional distance and a collapsible list of features grouped under headings.
 * updateData replaces tags, features, groups and location together, and updateLocation fills in
 * the location only while none is set. Both reorder tags with DistanceComparator and redraw all
 * rows. Expansion state lives in expandedTags: ServicePointExpandListener updates it on clicks and
 * onBindViewHolder reads it, so it survives holder reuse. Clicks on the map link or the distance
 * go through ServicePointSelectListener to onTagClickListener.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ActivityUtils
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ComponentHost1
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapGroup
import ru.cyvezo.transport.api.models.map.MapTag
import ru.ps55.omka.R

class ServicePointAdapter(activity: FragmentActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context : Context = activity
    var tags : MutableList<MapTag> = mutableListOf()
    var features = mutableListOf<MapFeature>()
    var groups = mutableListOf<MapGroup>()
    var location : Location? = null
    var onTagClickListener: ((tag: MapTag)->Unit)? = null
    /**
     * Holds the tags whose feature list is open. It is matched with contains, so it relies on
     * MapTag equality.
     */
    val expandedTags = arrayListOf<MapTag>()

    /**
     * The row count follows tags only; features and groups just fill in each row.
     */
    override fun getItemCount(): Int  = tags.size

    /**
     * The lists are kept by reference, so the sort reorders the caller's data list in place. With
     * a null location the caller's order is kept.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateData(data: MutableList<MapTag>, dataFeatures: MutableList<MapFeature>, dataGroups: MutableList<MapGroup>, l : Location?){
        tags = data
        features = dataFeatures
        location = l
        groups = dataGroups
        if(l != null) {
            Collections.sort(tags, DistanceComparator(this))
        }
        notifyDataSetChanged()
    }

    /**
     * Only the first non-null location is taken. Later calls and calls with null change nothing,
     * so the order stays fixed once it has been sorted.
     */
    fun updateLocation(loc: Location?){
        if(location == null && loc != null) {
            location = loc
            Collections.sort(tags, DistanceComparator(this))
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ServicePointViewHolder
        val tag = tags[position]
        holder.nameText.text = tag.name
        // A true status hides the not-working notice.
        val isService = if(tag.status) View.GONE else View.VISIBLE
        holder.notWorkingText.visibility = isService
        holder.addressText.text = tag.address
        if(tag.description.isNullOrEmpty())
            holder.descriptionText.visibility = View.GONE
        else {
            holder.descriptionText.visibility = View.VISIBLE
            holder.descriptionText.text = tag.description
        }
        // Counts every group visited, including groups with no matching features. Only a heading
        // for the first group in groups gets zero top padding, so if that group is empty the next
        // heading shown gets 10 dp.
        var groupNumber = 0
        val targatFeatures = tag.features
        with(holder.serviceList) {
            // The holder may still carry views from an earlier tag, so the list is cleared before
            // it is rebuilt.
            removeAllViews()
            for(group in groups) {
                with(group) {
                    val incomingFeatures = mutableListOf<MapFeature>()
                    // Keeps features whose id is in the tag's feature ids and whose display flag
                    // is set. The next step narrows them to the current group.
                    val workFeatures = features.filter { targatFeatures.contains(it.id) && it.display }
                    incomingFeatures.addAll(workFeatures.filter
                    { feature ->
                        feature.group == id
                    })
                    // A group with no matching features adds no heading.
                    if(incomingFeatures.isNotEmpty()) {
                        val textViewGroup = TextView(context).also {
                            // getDimension returns pixels, so the size is set in PX units to avoid
                            // scaling it a second time.
                            it.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                context.resources.getDimension(R.dimen.dimen_12sp)
                            )
                            it.setTextColor(
                                ContextCompat.getColor(
                                    App.context,
                                    R.color.servicePointFeatureGroupColor
                                )
                            )
                            it.typeface = ResourcesCompat.getFont(App.context, R.font.opensans_regular)
                            it.text = name
                            it.setPadding(
                                0,
                                if (groupNumber == 0) 0 else ActivityUtils.dpToPx(10),
                                0,
                                0
                            )
                        }
                        addView(textViewGroup)
                        for (feature in incomingFeatures) {
                            val textViewFeature = TextView(context).also {
                                it.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    context.resources.getDimension(R.dimen.dimen_14sp)
                                )
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        App.context,
                                        R.color.servicePointFeatureColor
                                    )
                                )
                                it.typeface = ResourcesCompat.getFont(App.context, R.font.opensans_regular)
                                it.text = feature.name
                            }
                            addView(textViewFeature)
                        }
                    }
                }
                ++groupNumber
            }
        }
        val currentLocation = location
        // Without a location the distance row is hidden, so it does not show stale text.
        if(currentLocation == null) {
            holder.distanceText.visibility = View.GONE
        } else {
            val tagLocation = Location("").also {
                it.latitude = tag.lat
                it.longitude = tag.lng
            }
            holder.distanceText.visibility = View.VISIBLE
            holder.distanceText.text = ComponentHost1.formatDistance(currentLocation, tagLocation, context)
        }
        with(holder.expandImage) {
            // New listeners are built on every bind because each one holds the tag it toggles. The
            // value 0 marks the arrow and 1 marks the name.
            setOnClickListener(ServicePointExpandListener(holder, adapter = this@ServicePointAdapter, tag, 0))
            with(holder.nameText) {
                setOnClickListener(ServicePointExpandListener(holder, adapter = this@ServicePointAdapter, tag, 1))
            }
            // The state comes from expandedTags and not from the views, because the holder may
            // have been expanded for another tag.
            if(expandedTags.contains(tag)) {
                holder.serviceList.visibility = View.VISIBLE
                setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_expand_more))
            } else {
                holder.serviceList.visibility = View.GONE
                setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_chevron_right))
                if(tag.description.isNullOrEmpty())
                    holder.descriptionText.visibility = View.GONE
                else
                    holder.descriptionText.text = tag.description
            }
            // Visibility is reset first so that an arrow hidden for an earlier tag reappears when
            // this tag has features.
            visibility = View.VISIBLE
            // Hide the expand arrow when there is nothing to expand
            if(holder.serviceList.childCount == 0) {
                visibility = View.INVISIBLE
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ServicePointViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.service_point_item, parent, false))

    inner class ServicePointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView  = itemView.findViewById(R.id.pointListName)
        val expandImage: ImageView  = itemView.findViewById(R.id.pointListExpandModeImage)
        val notWorkingText: TextView  = itemView.findViewById(R.id.pointListnotWorking)
        val addressText: TextView  = itemView.findViewById(R.id.pointListAddressText)
        val distanceText: TextView  = itemView.findViewById(R.id.pointListDistText)
        val descriptionText: TextView  = itemView.findViewById(R.id.pointListDescriptionText)
        val serviceList: LinearLayout  = itemView.findViewById(R.id.pointListServiceList)

        init {
            // These listeners are set once per holder and read adapterPosition at click time, so
            // they need no rebinding.
            itemView.findViewById<TextView>(R.id.pointListGotoMap).also {
                it.setOnClickListener(ServicePointSelectListener(this@ServicePointAdapter,this, 0))
            }
            distanceText.also {
                it.setOnClickListener(ServicePointSelectListener(this@ServicePointAdapter,this, 1))
            }
        }
    }
}
