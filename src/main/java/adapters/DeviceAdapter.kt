/*
 * Shows a list of devices, each row with vendor and model, operating system and version, and a
 * last-access time. The row whose id equals selectedId instead gets a check icon and the localized
 * "now" text. The caller sets items and selectedId, and binding that selected row stores its
 * position in selectedPosition, which the swipe layer reads through getPinnedPositions. A left
 * swipe redraws the list and passes the swiped item to onItemClick, while isSwipeable returns
 * false and the other swipe callbacks are empty or return fixed values.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.util.AppHelpers
import androidx.recyclerview.widget.RecyclerView
import app.prefs.DateUtils
import app.prefs.DateUtils.DatePatterns
import app.swipe.SwipeCallbacks
import app.ui2.LoggingClickListener
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.app.AppItem
import ru.ps55.omka.R

class DeviceAdapter (val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeCallbacks {

    var selectedId = 0
    /**
     * Stays 0 until the row matching selectedId has been bound, because onBindViewHolder is the
     * only place that assigns it.
     */
    var selectedPosition = 0
    var onItemClick: ((AppItem) -> Unit)? = null
    var items: List<AppItem> = ArrayList()

    @SuppressLint("NotifyDataSetChanged")
    override fun onSwipeLeft(position: Int) {
        notifyDataSetChanged()
        // items[position] throws if the swiped position is outside the current list.
        onItemClick?.invoke(items[position])
    }

    override fun onSwipeRight(position: Int) {}
    override fun isSwipeable(position: Int?): Boolean = false
    override fun getItemCount(): Int = items.size
    override fun getPinnedPositions(): List<Int> = listOf(selectedPosition)
    override fun getFixedPositions(): List<Int> = listOf(-1)
    override fun getFilteredPositions() = emptyList<Int>()
    override fun hasFilter() = false
    override fun getIconSize(): Int = AppHelpers.dp(30)
    override fun clearSelection() {}
    override fun canMove(from: Int, to: Int): Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val viewHolder = holder as DeviceViewHolder
        viewHolder.deviceName.text = "${item.vendor} ${item.model}"
        // Platform value 1 maps to the Android label, and every other value, including unknown
        // ones, falls back to the iOS label.
        val system = if (item.platform == 1) R.string.appDeviceSystemAndroid else R.string.appDeviceSystemIos
        viewHolder.deviceSystem.text = "${context.getString(system)} ${item.version}"
        // Holders are reused between rows, so alpha is reset here and each branch below sets the
        // flag's visibility explicitly.
        viewHolder.controlFlag.alpha = 1f
        if (item.id == selectedId) {
            val now = context.getString(R.string.now)
            // Each single space becomes three, matching the widened spacing given to the converted
            // access date in the other branch.
            viewHolder.deviceDate.text = now.replace(" ", "   ")
            selectedPosition = position
            viewHolder.controlFlag.visibility = View.VISIBLE
            viewHolder.controlFlag.setOnClickListener(LoggingClickListener(3))
            viewHolder.controlFlag.setImageDrawable(ContextCompat.getDrawable(App.getContext(), R.drawable.ic_menu_check)!!)
        } else {
            // The access string is converted from the server pattern to the app pattern before the
            // spaces are widened.
            viewHolder.deviceDate.text = DateUtils.convertDateFormat(item.access, DatePatterns.SERVER_FULL, DatePatterns.APP_FULL).replace(" ", "   ")
            viewHolder.controlFlag.visibility = View.INVISIBLE
        }
    }

    inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deviceName: TextView = view.findViewById(R.id.deviceName)
        val deviceSystem: TextView = view.findViewById(R.id.deviceSystem)
        val deviceDate: TextView = view.findViewById(R.id.deviceDate)
        val controlFlag: ImageView = view.findViewById(R.id.controlFlag)
    }

}
