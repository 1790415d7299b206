/*
 * Shows the details of one trip in a fragment built from the given TripItem. onCreateView inflates
 * the layout and binds each view to a lateinit field. It then fills the texts, the icon and the
 * visibility from the trip in a single pass, so these fields can only be used after that call. The
 * tariff, transport and terminal rows are made visible only when the trip has data for them.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.prefs.DateUtils
import dagger.hilt.android.AndroidEntryPoint
import ru.cyvezo.transport.api.models.trip.TripItem
import ru.ps55.omka.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

@AndroidEntryPoint
class TripInfoBottomSheet(val trip: TripItem, layoutToInflate: Int) : BaseFragment3(layoutToInflate, true) {
    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale is. The pattern shows
     * at most two fraction digits and drops trailing zeros.
     */
    private val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    lateinit var transportIcon: ImageView
    lateinit var routeNumber: TextView
    lateinit var tripTime: TextView
    lateinit var amountText: TextView
    lateinit var tripTariffTitle: TextView
    lateinit var tripTariff: TextView
    lateinit var tripTransportTitle: TextView
    lateinit var tripTransport: TextView
    lateinit var tripRoute: TextView
    lateinit var tripTerminalTitle: TextView
    lateinit var tripTerminal: TextView
    lateinit var tripOperator: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.trip_bottom_sheet, container, false)
        transportIcon = root.findViewById(R.id.transportIcon)
        routeNumber = root.findViewById(R.id.routeNumber)
        tripTime = root.findViewById(R.id.tripTime)
        amountText = root.findViewById(R.id.amountText)
        tripTariffTitle = root.findViewById(R.id.tripTariffTitle)
        tripTariff = root.findViewById(R.id.tripTariff)
        tripTransportTitle = root.findViewById(R.id.tripTransportTitle)
        tripTransport = root.findViewById(R.id.tripTransport)
        val tripRouteTitle: TextView = root.findViewById(R.id.tripRouteTitle)
        tripRoute = root.findViewById(R.id.tripRoute)
        tripTerminalTitle = root.findViewById(R.id.tripTerminalTitle)
        tripTerminal = root.findViewById(R.id.tripTerminal)
        val tripOperatorTitle: TextView = root.findViewById(R.id.tripOperatorTitle)
        tripOperator = root.findViewById(R.id.tripOperator)
        // The local root shadows the inherited property, so this. is needed to store the sheet
        // container there. The whole inflated view is still what gets returned.
        this.root = root.findViewById(R.id.tripInfoBottomSheetRoot)


        // If the server date cannot be converted, the time line is left blank instead of failing
        // the whole sheet.
        tripTime.text = try {
            DateUtils.convertDateFormat(trip.time, DateUtils.DatePatterns.SERVER_FULL, DateUtils.DatePatterns.APP_UP_TO_DAY)
        } catch (_: Exception) { "" }

        routeNumber.text = String.format(getString(R.string.tripItemRouteNumber), trip.route)

        // Unit 0 means the amount is priced in hundredths. Unit 2 always shows zero, and any other
        // unit shows the tariff label instead of a sum.
        amountText.text = when (trip.unit) {
            // For example, 12345 becomes "123.45 ₽" and 5000 becomes "50 ₽".
            0 -> "${amountFormat.format(trip.amount / 100.0f)} ₽"
            2 -> "0 ₽"
            else -> getString(R.string.tripItemAmountTariff)
        }

        // Codes 2 and 6 share the bus icon. Code 5, null and unknown codes get the generic icon,
        // even though code 5 still gets its own text below.
        transportIcon.setImageResource(when (trip.transport) {
            1 -> R.drawable.ic_trip_metro_info
            2, 6 -> R.drawable.ic_trip_bus_info
            3 -> R.drawable.ic_trip_trolleybus_info
            4 -> R.drawable.ic_trip_tram_info
            7 -> R.drawable.ic_trip_cable_info
            8 -> R.drawable.ic_trip_electrictrain_info
            else -> R.drawable.ic_trip_transport_info
        })

        // When the tariff is null or empty, these views keep whatever visibility the layout gives
        // them.
        if (!trip.tariff.isNullOrEmpty()) {
            tripTariff.text = trip.tariff
            tripTariff.visibility = View.VISIBLE
            tripTariffTitle.visibility = View.VISIBLE
        }

        // A null transport leaves both transport views untouched. Codes outside 1 to 8 show them
        // first and then hide them again in the else branch.
        if (trip.transport != null) {
            tripTransport.visibility = View.VISIBLE
            tripTransportTitle.visibility = View.VISIBLE

            when (trip.transport) {
                1 -> tripTransport.text = getString(R.string.tripTransportMetro)
                2 -> tripTransport.text = getString(R.string.tripTransportBus)
                3 -> tripTransport.text = getString(R.string.tripTransportTrolleybus)
                4 -> tripTransport.text = getString(R.string.tripTransportTram)
                5 -> tripTransport.text = getString(R.string.tripTransportRegion)
                6 -> tripTransport.text = getString(R.string.tripTransportSuburbbus)
                7 -> tripTransport.text = getString(R.string.tripTransportCable)
                8 -> tripTransport.text = getString(R.string.tripTransportTrain)
                else -> {
                    tripTransport.visibility = View.GONE
                    tripTransportTitle.visibility = View.GONE
                }
            }
        }

        tripRoute.text = trip.route

        if (!trip.terminal.isNullOrEmpty()) {
            tripTerminal.text = trip.terminal
            tripTerminal.visibility = View.VISIBLE
            tripTerminalTitle.visibility = View.VISIBLE
        }

        // Both values are trimmed first. When both are present they are shown as "operator:" with
        // the division on the next line. When only the division is present it is shown alone.
        // Otherwise the operator is shown, which may be empty.
        tripOperator.text =
            if (trip.operator.trim().isNotEmpty() && trip.division.trim().isNotEmpty()) "${trip.operator.trim()}:\n${trip.division.trim()}"
            else if (trip.division.trim().isNotEmpty()) trip.division.trim()
            else trip.operator.trim()

        return root
    }

}
