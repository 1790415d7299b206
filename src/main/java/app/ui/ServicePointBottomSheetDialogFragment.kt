/*
 * A bottom sheet that shows the details of one map tag: its name, an out-of-service notice, the
 * address, an optional description, the distance from the user and the tag's displayable features
 * grouped under headings. All views are inflated and filled once in onCreateView from the
 * constructor arguments, and nothing updates them later. Taps on the distance logo go to a
 * ClickDispatcher built with this fragment.
 */
package app.ui

import android.location.Location
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppHelpers
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ComponentHost1
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapGroup
import ru.cyvezo.transport.api.models.map.MapTag
import ru.ps55.omka.R
import app.ui2.ClickDispatcher

class ServicePointBottomSheetDialogFragment(
    private val tag: MapTag,
    private val features: List<MapFeature>,
    private val groups: List<MapGroup>,
    private val location: Location?,
    theme: Int
): HiltFragmentBase(theme, 8) {
    companion object { const val TAG = "ServicePointBottomSheetDialogFragment" }

    lateinit var distText: TextView
    lateinit var name: TextView
    lateinit var notWorking: TextView
    lateinit var address: TextView
    lateinit var description: TextView
    lateinit var dividerDescription: View
    lateinit var featuresList: LinearLayout
    /**
     * Read-only access to the tag passed to the constructor.
     */
    val mapTag: MapTag get() = tag

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.marker_bottom_sheet,container, false)
        val dividerDist = view.findViewById<View>(R.id.bottomTagDistDivider)
        val rootDist = view.findViewById<LinearLayout>(R.id.bottomTagDist)
        distText = view.findViewById(R.id.bottomTagDistText)
        val logoDist = view.findViewById<ImageView>(R.id.bottomTagDistLogo)
        logoDist.setOnClickListener(ClickDispatcher(this, 13))

        // Without a user location, only the distance text is hidden.
        if (location == null) distText.visibility = View.GONE
        else {
            // A bare Location carries the tag's coordinates so that formatDistance can measure
            // from the user's location to the tag.
            val markerLocation = Location("")
            markerLocation.latitude = tag.lat
            markerLocation.longitude = tag.lng
            distText.text = ComponentHost1.formatDistance(location, markerLocation, requireActivity())
        }

        name = view.findViewById(R.id.bottomTagName)
        notWorking = view.findViewById(R.id.bottomTagNotWorking)
        address = view.findViewById(R.id.bottomTagAddressText)
        description = view.findViewById(R.id.bottomTagDescriptionText)
        dividerDescription = view.findViewById(R.id.bottomTagDividerDescription)
        featuresList = view.findViewById(R.id.bottomTagServiceList)
        root = view.findViewById(R.id.markerBottomSheetRoot)

        name.text = tag.name
        // The notice is shown only when status is false.
        notWorking.visibility = if (tag.status) View.GONE else View.VISIBLE
        address.text = tag.address
        // A null or empty description hides both the text and its divider.
        if (!tag.description.isNullOrEmpty()) description.text = tag.description
        else {
            description.visibility = View.GONE
            dividerDescription.visibility = View.GONE
        }

        // Groups are rendered in the order of the groups list. A feature is kept only if its id is
        // in tag.features, display is true and its group equals this group's id. Example:
        // tag.features [1, 3], feature 1 (group A, displayed), feature 2 (group A) and feature 3
        // (group B, not displayed) give heading A with feature 1 only, and no heading for B.
        groups.forEach { group: MapGroup ->
            val groupId = group.id
            val tagFeatures = tag.features
            val filteredFeatures = features.filter { item -> tagFeatures.contains(item.id) && item.display }.filter { item -> item.group == groupId }

            // A group with no matching features gets no heading.
            if (filteredFeatures.isNotEmpty()) {
                val groupName = TextView(activity)
                // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX even though the
                // resource is sp-based.
                groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dimen_12sp))
                groupName.setTextColor(ContextCompat.getColor(App.context, R.color.servicePointFeatureGroupColor))
                groupName.typeface = ResourcesCompat.getFont(App.context, R.font.opensans_regular)
                groupName.text = group.name
                // Adds 10 dp of top padding above each heading to separate it from the previous
                // group's features.
                groupName.setPadding(0, AppHelpers.dp(10), 0,0)
                featuresList.addView(groupName)

                filteredFeatures.forEach innerForEach@ { item: MapFeature ->
                    val feature = TextView(activity)
                    feature.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dimen_14sp))
                    feature.setTextColor(ContextCompat.getColor(App.context, R.color.servicePointFeatureColor))
                    feature.typeface = ResourcesCompat.getFont(App.context, R.font.opensans_regular)
                    feature.text = item.name
                    featuresList.addView(feature)
                }
            }
        }

        // If no group added any view, the description divider is hidden as well, even when a
        // description is shown.
        if (featuresList.childCount < 1) dividerDescription.visibility = View.GONE

        // The safe calls skip the dim setting when there is no dialog or window.
        dialog?.window?.setDimAmount(0.2F)

        return view
    }
}
