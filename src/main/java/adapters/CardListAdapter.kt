/*
 * Builds the pages of a card carousel from maps keyed by vid. updateData replaces these maps all
 * together, and reloadItems turns them into the page keys in itemList. onBindViewHolder reads each
 * key and draws one of three pages: the issue page, a grey page for a server card showing only its
 * title and number, or a local card page with a colour and balance, edit and info buttons. Clicks
 * go to listener objects that are handed this adapter. Each local card bind then posts
 * onRefreshRequested.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ColorUtils
import app.ui2.ClickDispatcher
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

/**
 * Pages of the virtual card carousel. itemList holds one key per page: the vid of each card on the
 * phone, "activate_<number>" for each of the user's server cards not on the phone, and "new" last
 * for the issue page.
 */
class CardListAdapter(
    private val context: Context,
    val isFastPay: Boolean,
    cards: List<CardListItem>?,
    val isSelectionMode: Boolean
) : RecyclerView.Adapter<CardListAdapter.CardViewHolder>() {

    /** The "new" page is clicked. */
    var onSelectionChanged: ((Unit) -> Unit)? = null
    /** Balance of a card, by vid. */
    var onStringSelected: ((String) -> Unit)? = null
    /** Edit a card, by vid. */
    var onStringAction: ((String?) -> Unit)? = null
    /** Details of a card, by vid. */
    var onSecondaryAction: ((String?) -> Unit)? = null
    /** A card that is not ready was clicked, or the pages were laid out again. */
    var onRefreshRequested: ((Unit) -> Unit)? = null
    /** The pages were rebuilt from new data. */
    var onUpdated: ((Unit) -> Unit)? = null

    /**
     * Indexed by adapter position in getCardId and onBindViewHolder, so it must not change without
     * a notify. Example: two local cards and one server card numbered 123 give [vid1, vid2,
     * "activate_123", "new"], which is four pages.
     */
    val itemList = ArrayList<String>()

    /**
     * Its key set decides which local card pages exist, and the map's iteration order is their
     * page order.
     */
    private var visualInfos: Map<String, VirtualCardVisualInfo> = hashMapOf()
    /**
     * Server data per vid: the card number and the profile id used for the title and colour.
     */
    private var numbersInfo: Map<String, CardListItem> = hashMapOf()
    /**
     * Only checked for a non-null entry: a vid that has one shows the info button.
     */
    private var details: Map<String, Any?> = hashMapOf()
    /**
     * profiles gives a card's name and CardColor, and colors is then looked up by that CardColor's
     * id for the colour actually drawn.
     */
    private var colors: Map<Int, CardColor> = hashMapOf()
    private var profiles: Map<Int, CardProfile> = hashMapOf()
    /**
     * A null list from the constructor counts as no server cards.
     */
    private var serverCards: List<CardListItem> = cards ?: listOf()

    /** Status code of each local card, by vid; 200 is an active card. */
    var statusCodeByKey: Map<String, Int?> = hashMapOf()
    /** Cards that are being activated, by vid. */
    var activationFlags: Map<String, Boolean> = hashMapOf()

    /**
     * At this point visualInfos is empty, so the first list holds only the server cards and "new".
     */
    init {
        reloadItems()
    }

    /**
     * Throws for a position outside itemList.
     */
    fun getCardId(position: Int): String = itemList[position]

    /**
     * Does not notify, so any caller other than updateData must notify the RecyclerView itself.
     * "new" is added last on every call, so getItemCount is never below 1.
     */
    fun reloadItems() {
        itemList.clear()
        itemList.addAll(visualInfos.keys)
        // Two server cards with the same number give two equal keys, and both pages are drawn from
        // the first matching card.
        serverCards.forEach { itemList.add("activate_${it.number}") }
        itemList.add("new")
    }

    /**
     * Assigns each map by reference instead of merging, so a vid missing from the new maps loses
     * its data. It then rebuilds the keys, redraws every page, and calls onUpdated only after the
     * notify.
     */
    fun updateData(
        visualInfos: Map<String, VirtualCardVisualInfo>,
        numbersInfo: Map<String, CardListItem>,
        flags: Map<String, Boolean>,
        details: Map<String, Any?>,
        texts: Map<String, Any?>,
        colors: Map<Int, CardColor>,
        profiles: Map<Int, CardProfile>,
        statuses: Map<String, Int?>,
        cards: List<CardListItem>,
        hasAdditionalCards: Boolean
    ) {
        this.visualInfos = visualInfos
        this.numbersInfo = numbersInfo
        this.activationFlags = flags
        this.details = details
        this.colors = colors
        this.profiles = profiles
        this.statusCodeByKey = statuses
        this.serverCards = cards
        reloadItems()
        notifyDataSetChanged()
        onUpdated?.invoke(Unit)
    }

    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.virtual_card_item, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val key = itemList[position]
        // Hides the card body and hands the click to ClickDispatcher with code 2.
        if (key == "new") {
            holder.cardBody.visibility = View.GONE
            holder.newView.visibility = View.VISIBLE
            holder.newView.setOnClickListener(ClickDispatcher(this, 2))
            return
        }
        holder.cardBody.visibility = View.VISIBLE
        holder.newView.visibility = View.GONE
        // Balance, edit and info are hidden here and made visible again in the local branch,
        // because holders are reused across page types.
        if (key.startsWith("activate_")) {
            // A server card not on the phone: its number only, without card actions.
            val number = key.removePrefix("activate_")
            // Finds the server card by number, then its profile's name. A missing card or profile
            // falls back to the generic card title.
            holder.titleView.text = serverCards.firstOrNull { it.number == number }?.profile
                ?.let { profiles[it]?.name } ?: context.getString(R.string.virtCardIssueDialogCardTitle)
            holder.numberView.text = number
            holder.balanceView.visibility = View.GONE
            holder.editView.visibility = View.GONE
            holder.infoView.visibility = View.GONE
            holder.cardBody.setCardBackgroundColor(Color.GRAY)
            holder.ornamentView.setImageResource(R.drawable.img_adv_card)
            return
        }
        val visual = visualInfos[key]
        val info = numbersInfo[key]
        // Takes the first usable source, and an empty local name counts as missing. Example: name
        // "" and profile 5 named "Student" gives "Student".
        holder.titleView.text = visual?.name?.ifEmpty { null }
            ?: info?.profile?.let { profiles[it]?.name }
            ?: context.getString(R.string.virtCardIssueDialogCardTitle)
        holder.numberView.text = info?.number ?: ""
        holder.balanceView.visibility = View.VISIBLE
        holder.editView.visibility = View.VISIBLE
        // The check is on the value: a vid mapped to null also hides the info button.
        holder.infoView.visibility = if (details[key] != null) View.VISIBLE else View.GONE
        // If any step of profile id, then the profile's CardColor, then colors[id] is missing, the
        // result is null and the local colour index is used.
        val color = info?.profile?.let { profiles[it]?.color }?.let { colors[it.id] }
        // If either branch throws, for example on an index outside the colour array or a default
        // that Color.parseColor cannot read, the background keeps what the reused holder last had
        // and only the ornament is reset.
        try {
            if (color == null) {
                holder.cardBody.setCardBackgroundColor(context.resources.getIntArray(R.array.virtual_card_colors)[ColorUtils.virtualCardColorIndex(visual?.color)])
                holder.ornamentView.setImageResource(R.drawable.img_adv_card)
            } else {
                // Example: a default of "FF8800" is parsed as "#FF8800".
                holder.cardBody.setCardBackgroundColor(Color.parseColor("#" + color.default))
                holder.ornamentView.setImageResource(R.drawable.img_card_ornament)
            }
        } catch (e: Exception) {
            holder.ornamentView.setImageResource(R.drawable.img_adv_card)
        }
        // Listeners are built again on every bind, so they carry this page's number, which may be
        // null, and its position.
        holder.balanceView.setOnClickListener(CardActionListener(info?.number, this, position, CardActionListener.BALANCE_ACTION))
        holder.editView.setOnClickListener(ItemClickListener(this, holder, 0))
        holder.infoView.setOnClickListener(ItemClickListener(this, holder, 2))
        // Posted, so it runs after the current layout pass, once for every local card page bound.
        holder.itemView.post { onRefreshRequested?.invoke(Unit) }
    }

    /**
     * Looks each view up once per holder. All page types share this layout and differ only in
     * which views are visible.
     */
    inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardBody = itemView.findViewById<CardView>(R.id.VCardBody)
        val ornamentView = itemView.findViewById<ImageView>(R.id.VCardOrnament)
        val titleView = itemView.findViewById<TextView>(R.id.VCardTitle)
        val numberView = itemView.findViewById<TextView>(R.id.VCardNumber)
        val balanceView = itemView.findViewById<View>(R.id.VCardBalance)
        val editView = itemView.findViewById<View>(R.id.VCardEdit)
        val infoView = itemView.findViewById<View>(R.id.VCardInfo)
        val newView = itemView.findViewById<View>(R.id.VCardNew)
    }
}
