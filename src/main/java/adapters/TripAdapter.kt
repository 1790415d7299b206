/*
 * Lists trips under a single header row: position 0 is always a warning banner, and positions 1..n
 * show trips[0..n-1]. The trip index is therefore the adapter position minus one everywhere,
 * including the click handler. Each trip row shows its time, route number, a price chosen by unit
 * and an icon chosen by transport code. A row slides in with a staggered animation the first time
 * its position is reached. The banner names a day count taken from the feature flags, with the
 * plural form picked by language, and closing it hides it and stores the close time in regional
 * settings.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.AppHelpers
import androidx.recyclerview.widget.RecyclerView
import app.prefs.DateUtils
import app.prefs.DateUtils.DatePatterns
import app.prefs.FeatureFlags
import app.prefs.SessionStore
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.trip.TripItem
import ru.ps55.omka.R

class TripAdapter(
    val context: Context,
    val trips: List<TripItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Any view type other than HEADER_FLAG is treated as a trip row in both onCreateViewHolder and
     * onBindViewHolder.
     */
    val tripViewType = 1
    var onTripClick: ((TripItem) -> Unit)? = null
    companion object {
        const val HEADER_FLAG = 0
        const val WARNING_FLAG = 0
    }
    /**
     * US symbols force a dot as the decimal separator whatever the device locale, and "#.##" drops
     * trailing zeros.
     */
    val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    /**
     * animatedCount rises as each row animation finishes, and lastAnimatedPosition is the highest
     * position already animated; together they decide which rows animate and how long each one
     * waits.
     */
    var animatedCount = 0
    var lastAnimatedPosition = -1

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            return HEADER_FLAG
        } else {
            return tripViewType
        }
    }

    /**
     * The extra slot is the header, so an empty trips list still shows one row.
     */
    override fun getItemCount(): Int = trips.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder = if (viewType == HEADER_FLAG) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.trip_warning_item, parent, false)
            TripWarningViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.trip_item, parent, false)
            TripViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val viewType = holder.itemViewType
        if (viewType == HEADER_FLAG) {
            val wHolder = holder as TripWarningViewHolder
            // The banner is visible only while App.isReady is true.
            wHolder.warningView.visibility = if (App.isReady) View.VISIBLE else View.GONE
        } else {
            val trip = trips[position - 1]
            val viewHolder = holder as TripViewHolder
            // A time that fails to convert leaves the field empty instead of failing the bind.
            viewHolder.tripTime.text = try {
                DateUtils.convertDateFormat(trip.time, DatePatterns.SERVER_FULL, DatePatterns.APP_FULL)
            } catch (e: Exception) {
                ""
            }
            viewHolder.routeNumber.text = context.getString(R.string.tripItemRouteNumber, trip.route).format()
            viewHolder.amountText.text = when(trip.unit) {
                // Unit 0 treats amount as hundredths, so 1550 / 100f = 15.5 is shown as "15.5 ₽".
                // Unit 2 always shows zero, and any other unit shows the tariff label.
                0 -> amountFormat.format(trip.amount / 100f) + " ₽"
                2 -> "0 ₽"
                else -> context.getString(R.string.tripItemAmountTariff)
            }
            viewHolder.transportIcon.setImageResource(when {
                trip.transport == 1 -> R.drawable.ic_trip_metro_list
                // Codes 2 and 6 share the bus icon, and unknown codes get the generic transport
                // icon.
                trip.transport == 2 || trip.transport == 6 -> R.drawable.ic_trip_bus_list
                trip.transport == 3 -> R.drawable.ic_trip_trolleybus_list
                trip.transport == 4 -> R.drawable.ic_trip_tram_list
                trip.transport == 7 -> R.drawable.ic_trip_cable_list
                trip.transport == 8 -> R.drawable.ic_trip_electrictrain_list
                else -> R.drawable.ic_trip_transport_list
            })
            // Only positions beyond the last animated one animate, so scrolling back up or
            // rebinding a row that was already seen does not replay its animation.
            if (position > lastAnimatedPosition) {
                val animation = AnimationUtils.loadAnimation(App.getContext(), R.anim.orders_up_from_bottom)
                // The delay is 25 ms per step of difference between the holder's position and the
                // finished-animation count. Position 3 with animatedCount 0 waits abs(3 * 100 / 4)
                // = 75 ms, and as animations end the count rises, so later rows wait less.
                animation.startOffset = (abs((viewHolder.absoluteAdapterPosition - animatedCount) * 100 / 4).toLong())

                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        animatedCount++
                    }
                })

                holder.itemView.startAnimation(animation)
                lastAnimatedPosition = position
            }
        }

    }

    inner class TripViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val transportIcon: ImageView = view.findViewById(R.id.transportIcon)
        val routeNumber: TextView = view.findViewById(R.id.routeNumber)
        val tripTime: TextView = view.findViewById(R.id.tripTime)
        val amountText: TextView = view.findViewById(R.id.amountText)

        init {
            view.findViewById<FrameLayout>(R.id.tripItemBody).setOnClickListener {
                // absoluteAdapterPosition minus one maps the click back to its trip, since
                // position 0 is the header.
                onTripClick?.invoke(trips[absoluteAdapterPosition - 1])
            }
        }
    }

    inner class TripWarningViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val warningView: View = view.findViewById(R.id.tripWarningItem)

        init {
            val closeWarning = view.findViewById<ImageView>(R.id.closeWarning)
            val warningText = view.findViewById<TextView>(R.id.tripWarningText)
            // Region 99 or 52 selects the alternate warning string.
            val isNsk = with(SessionStore) { region == 99 || region == 52 }
            val warning = context.getString(if (isNsk) R.string.tripInfoWarning_52 else R.string.tripInfoWarning)
            var tripsLimit = 0
            try {
                // A null anywhere along the chain throws and is swallowed, which leaves the limit
                // at 0. The abs below makes a negative limit count as that many positive days.
                tripsLimit = FeatureFlags.features!!.tripsLimit!!
            } catch (e: Exception) {}
            val days = abs(tripsLimit)
            val daysArr = context.resources.getStringArray(R.array.lastDays)
            // Russian uses three plural forms (one / few / many), other languages two
            val daysText = if (AppHelpers.appLanguage() == "ru") {
                // The last two digits decide the form, and from 20 upward only the last digit
                // counts. For example, 21 reduces to 1 and takes the first form, 104 reduces to 4
                // and takes the second, and 12 stays 12 and takes the third.
                var rest = days % 100
                if (rest > 19) {
                    rest %= 10
                }
                when (rest) {
                    1 -> daysArr[0]
                    2, 3, 4 -> daysArr[1]
                    else -> daysArr[2]
                }.format(days)
            } else if (days == 1) {
                // In other languages, the first entry is used only for exactly one day, and every
                // other count, including 0, takes the second.
                daysArr[0].format(days)
            } else {
                daysArr[1].format(days)
            }
            warningText.text = warning.format(daysText)
            closeWarning.setOnClickListener {
                // Records when the warning was closed and hides it.
                warningView.visibility = View.GONE
                // The close time in milliseconds is stored in the settings group for the session's
                // region group, so each group keeps its own value.
                Settings.putLong(SettingsKeys.getRegionalSettingsGroupName(SessionStore.regionGroup), "email_warning_date", Date().time)
            }
        }
    }
}
