package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.prefs.SessionStore
import app.ui2.LoggingClickListener
import ru.cyvezo.transport.App
import ru.ps55.omka.R

/**
 * A grid of home shortcuts. Each entry in `items` is one of the item type constants below.
 */
class HomeHotlinksGridAdapter(val context: Context, items: ArrayList<Int>) : BaseAdapter() {
    val items: List<Int> = items
    var onItemClickListener: ((Int)-> Unit )? = null

    override fun getCount(): Int = items.size

    override fun getItem(i: Int): Any = 0

    override fun getItemId(i: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // A recycled convertView is filled again, so the tile shows this position's link.
        val view = convertView ?: LayoutInflater.from(parent!!.context)
            .inflate(R.layout.service_item, parent, false)
        view.findViewById<CardView>(R.id.serviceCard).setOnClickListener(
            SectorIconClickListener(position, 0, this)
        )
        val nameText = view.findViewById<TextView>(R.id.serviceName)
        // Unknown item types get an empty title and the default icon.
        nameText.setText(
            when (items[position]) {
                TRANSPORT_CARD_ITEM -> context.getString(R.string.homeHotlinkTransportCardTitle)
                HISTORY_ITEM -> context.getString(R.string.homeHotlinkHistoryTitle)
                NEWS_ITEM -> context.getString(R.string.homeHotlinkNewsTitle)
                FAQ_ITEM -> context.getString(R.string.homeHotlinkFaqTitle)
                else -> ""
            })

        // The transport card and history items are dimmed to half opacity unless the user is
        // logged in and services are enabled. Other items stay fully opaque. Dimming does not
        // remove the click listeners.
        view.setAlpha(
            (when (items[position]) {
                TRANSPORT_CARD_ITEM -> (if (SessionStore.hasUserId() && App.servicesEnabled) 1f else 0.5f)
                HISTORY_ITEM -> (if (SessionStore.hasUserId() && App.servicesEnabled) 1f else 0.5f)
                else -> 1f
            }))

        val iconImage = view.findViewById<ImageView>(R.id.serviceIcon)
        iconImage.setImageResource(
            when (items[position]) {
                TRANSPORT_CARD_ITEM -> R.drawable.ic_service_card
                HISTORY_ITEM -> R.drawable.ic_service_payment
                NEWS_ITEM -> R.drawable.ic_service_news
                FAQ_ITEM -> R.drawable.ic_service_question
                else -> R.drawable.ic_service_default
            })
        view.setOnClickListener(LoggingClickListener(5))

        return view
    }

    companion object {
        private const val TRANSPORT_CARD_ITEM = 1
        private const val HISTORY_ITEM = 2
        private const val NEWS_ITEM = 3
        private const val FAQ_ITEM = 4
        /**
         * These expose the private type constants outside this class.
         */
        fun nfcHotlinkId(): Int {
            return TRANSPORT_CARD_ITEM
        }

        fun newsHotlinkId(): Int {
            return NEWS_ITEM
        }

        fun featureHotlinkId(): Int {
            return FAQ_ITEM
        }

        fun cardsHotlinkId(): Int {
            return HISTORY_ITEM
        }
    }
}
