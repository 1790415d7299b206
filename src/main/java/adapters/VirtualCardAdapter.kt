/*
 * Keeps the home carousel's cards in maps keyed by vid, which updateCards replaces all together
 * before rebuilding itemList and redrawing every page. onBindViewHolder turns each key into the
 * issue page, a grey server card page, or a local card page coloured from its profile or its local
 * colour. Balance, edit and info views stay hidden on every page. Each card page, local or server,
 * reports its key to onItemClickListener. updateCards fires onToggleActiveCallback only when the
 * set of active vids has changed.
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
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

/**
 * Virtual card carousel of the home screen. itemList holds one key per page: the vid of each card
 * on the phone, "activate_<number>" for each of the user's server cards not on the phone, and
 * "new" last for the issue page. The pages only show the cards; a tap opens the card screen.
 */
class VirtualCardAdapter(private val context: Context) : RecyclerView.Adapter<VirtualCardAdapter.CardViewHolder>() {

    /** A card page is clicked, with its key. */
    var onItemClickListener: ((String?) -> Unit)? = null
    /** The "new" page is clicked. */
    var onNewCardBackClickListener: (() -> Unit)? = null
    /** A card became active or stopped being active. */
    var onToggleActiveCallback: (() -> Unit)? = null

    /**
     * Indexed by adapter position and rebuilt in place by updateCards; "new" is always its last
     * entry.
     */
    val itemList = ArrayList<String>()

    /**
     * Its key set decides which local card pages exist, and the map's iteration order is their
     * page order.
     */
    private var visualInfos: Map<String, VirtualCardVisualInfo> = hashMapOf()
    private var numbersInfo: Map<String, CardListItem> = hashMapOf()
    /**
     * profiles gives a card's name and CardColor, and colors is then looked up by that CardColor's
     * id.
     */
    private var colors: Map<Int, CardColor> = hashMapOf()
    private var profiles: Map<Int, CardProfile> = hashMapOf()
    /**
     * Each entry becomes an "activate_" page after the local cards.
     */
    private var serverCards: List<CardListItem> = listOf()

    var expDateStatuses: Map<String, VirtualCardExpDateStatus> = hashMapOf()
    /** Whether each local card is in use right now, by vid. */
    var activeFlags: Map<String, Boolean> = hashMapOf()
    var details: Map<String, PCardInfoDetail> = hashMapOf()
    /** Status code of each local card, by vid. */
    var statusCodes: Map<String, Int?> = hashMapOf()
    /** Some card operation is still pending. */
    var hasPending = false

    /**
     * Until updateCards runs, the carousel is only the issue page, with an item count of 1.
     */
    init {
        itemList.add("new")
    }

    /**
     * Assigns every map by reference without merging, rebuilds the keys in the order local cards,
     * server cards, "new", and redraws everything before any toggle callback.
     */
    fun updateCards(
        visualInfos: Map<String, VirtualCardVisualInfo>,
        numbersInfo: Map<String, CardListItem>,
        expDateStatuses: Map<String, VirtualCardExpDateStatus>,
        activeFlags: Map<String, Boolean>,
        details: Map<String, PCardInfoDetail>,
        colors: Map<Int, CardColor>,
        profiles: Map<Int, CardProfile>,
        statusCodes: Map<String, Int?>,
        cards: List<CardListItem>,
        hasPending: Boolean
    ) {
        // Must run before activeFlags is replaced. Only vids flagged true are compared, so a vid
        // going from absent to false is no toggle. Example: old {a:true, b:false} and new {a:true,
        // b:true} give {a} against {a, b}, so toggled is true.
        val toggled = this.activeFlags.filterValues { it }.keys != activeFlags.filterValues { it }.keys
        this.visualInfos = visualInfos
        this.numbersInfo = numbersInfo
        this.expDateStatuses = expDateStatuses
        this.activeFlags = activeFlags
        this.details = details
        this.colors = colors
        this.profiles = profiles
        this.statusCodes = statusCodes
        this.serverCards = cards
        this.hasPending = hasPending
        itemList.clear()
        itemList.addAll(visualInfos.keys)
        cards.forEach { itemList.add("activate_${it.number}") }
        itemList.add("new")
        notifyDataSetChanged()
        if (toggled) onToggleActiveCallback?.invoke()
    }

    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.virtual_card_item, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val key = itemList[position]
        // Hidden first on every page, since holders are reused and no page here shows these
        // actions.
        holder.balanceView.visibility = View.GONE
        holder.editView.visibility = View.GONE
        holder.infoView.visibility = View.GONE
        if (key == "new") {
            holder.cardBody.visibility = View.GONE
            holder.newView.visibility = View.VISIBLE
            holder.newView.setOnClickListener { onNewCardBackClickListener?.invoke() }
            return
        }
        holder.cardBody.visibility = View.VISIBLE
        holder.newView.visibility = View.GONE
        // Set before the branch, so server pages also report their key, "activate_<number>".
        holder.cardBody.setOnClickListener { onItemClickListener?.invoke(key) }
        if (key.startsWith("activate_")) {
            // A server card not on the phone: its number only.
            val number = key.removePrefix("activate_")
            // Missing card or profile falls back to the generic card title.
            holder.titleView.text = serverCards.firstOrNull { it.number == number }?.profile
                ?.let { profiles[it]?.name } ?: context.getString(R.string.virtCardIssueDialogCardTitle)
            holder.numberView.text = number
            holder.cardBody.setCardBackgroundColor(Color.GRAY)
            holder.ornamentView.setImageResource(R.drawable.img_adv_card)
            return
        }
        val visual = visualInfos[key]
        val info = numbersInfo[key]
        // Uses the first usable source, with an empty local name treated as missing. Example: name
        // "" and profile 5 named "Student" gives "Student".
        holder.titleView.text = visual?.name?.ifEmpty { null }
            ?: info?.profile?.let { profiles[it]?.name }
            ?: context.getString(R.string.virtCardIssueDialogCardTitle)
        holder.numberView.text = info?.number ?: ""
        // If any step of profile id, then CardColor, then colors[id] is missing, the result is
        // null and the local colour index is used.
        val color = info?.profile?.let { profiles[it]?.color }?.let { colors[it.id] }
        // If either branch throws, for example on an index outside the colour array or a default
        // that Color.parseColor rejects, only the ornament is reset and the background keeps the
        // reused holder's last colour.
        try {
            if (color == null) {
                holder.cardBody.setCardBackgroundColor(context.resources.getIntArray(R.array.virtual_card_colors)[ColorUtils.virtualCardColorIndex(visual?.color)])
                holder.ornamentView.setImageResource(R.drawable.img_adv_card)
            } else {
                holder.cardBody.setCardBackgroundColor(Color.parseColor("#" + color.default))
                holder.ornamentView.setImageResource(R.drawable.img_card_ornament)
            }
        } catch (e: Exception) {
            holder.ornamentView.setImageResource(R.drawable.img_adv_card)
        }
    }

    /**
     * Looks each view up once per holder. Every page type uses this same layout.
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
