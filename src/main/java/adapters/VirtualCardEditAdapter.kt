package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ColorUtils
import app.prefs.SessionStore
import app.swipe.HolderBindListener
import app.swipe.SwipeCallbacks
import java.util.regex.Pattern
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

/**
 * Edit list of the virtual cards. Rows: the cards on the phone in the user's order (cardOrder,
 * vids), then the user's other cards (availableItems), then a title row and the cards that can be
 * restored (restorableItems). Cards on the phone are dragged by their handle to reorder, swiped
 * left to delete and swiped right or tapped to edit; a restorable card's icon opens the restore
 * sheet.
 */
class VirtualCardEditAdapter(
    private val context: Context,
    val dragStartListener: HolderBindListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeCallbacks {

    /** Vids of the cards on the phone, in the user's order. */
    val cardOrder = ArrayList<String>()
    var availableItems: List<CardListItem> = listOf()
    var restorableItems: List<CardListItem> = listOf()

    var visualInfos: Map<String, VirtualCardVisualInfo> = hashMapOf()
    var numbersInfo: Map<String, CardListItem> = hashMapOf()
    /** Cards in use right now, by vid. */
    var statusFlags: Map<String, Boolean> = hashMapOf()
    /** Cards whose colour cannot be shown, by vid: their profile colour is not loaded yet. */
    var colorDefaultFlags: Map<String, Boolean> = hashMapOf()
    var cardInfos: Map<String, Any?> = hashMapOf()
    var colors: Map<Int, CardColor> = hashMapOf()
    var profiles: Map<Int, CardProfile> = hashMapOf()
    /** Last status code of each card on the phone, by vid; 200 is an active card. */
    var statusCodes: Map<String, Int?> = hashMapOf()

    /** The new order of the cards on the phone, as vids. */
    var onOrderChangedListener: ((List<String>) -> Unit)? = null
    /** A restorable card is chosen: its number and profile id. */
    var onCardActionListener: ((String, Int?) -> Unit)? = null
    /** A card on the phone is to be deleted: its vid and number. */
    var onItemChangedListener: ((String, String) -> Unit)? = null
    /** A card on the phone is to be edited, by vid. */
    var onCardSelectedListener: ((String) -> Unit)? = null

    val swipeSlop = app.util.AppHelpers.dp(30)

    /** Reads the user's order of the cards on the phone from the regional settings. */
    fun loadCards() {
        cardOrder.clear()
        val group = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
        Settings.getString(group, "virtual-card-user-set", null)
            ?.split("|")
            ?.filter { it.isNotEmpty() }
            ?.let { cardOrder.addAll(it) }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateCards(
        visualInfos: Map<String, VirtualCardVisualInfo>,
        numbersInfo: Map<String, CardListItem>,
        statusFlags: Map<String, Boolean>,
        available: List<CardListItem>,
        restorable: List<CardListItem>,
        cardInfos: Map<String, Any?>,
        colors: Map<Int, CardColor>,
        profiles: Map<Int, CardProfile>,
        statusCodes: Map<String, Int?>
    ) {
        this.visualInfos = visualInfos
        this.numbersInfo = numbersInfo
        this.statusFlags = statusFlags
        this.restorableItems = restorable
        this.cardInfos = cardInfos
        this.colors = colors
        this.profiles = profiles
        this.statusCodes = statusCodes
        loadCards()
        // The user's cards include those on the phone, which are already listed above them.
        availableItems = available.filterNot { card -> cardOrder.any { numbersInfo[it]?.number == card.number } }
        colorDefaultFlags = cardOrder.associateWith { vid ->
            val profileId = numbersInfo[vid]?.profile
            profileId != null && profiles[profileId]?.color?.id?.let { colors[it] } == null
        }
        notifyDataSetChanged()
    }

    private fun restoreTitlePosition() = cardOrder.size + availableItems.size

    override fun getItemCount(): Int =
        cardOrder.size + availableItems.size + if (restorableItems.isEmpty()) 0 else restorableItems.size + 1

    override fun getItemViewType(position: Int): Int = when {
        position < restoreTitlePosition() -> VIEW_CARD
        position == restoreTitlePosition() -> VIEW_TITLE
        else -> VIEW_RESTORABLE
    }

    override fun onSwipeLeft(position: Int) {
        notifyItemChanged(position)
        val vid = cardOrder.getOrNull(position) ?: return
        onItemChangedListener?.invoke(vid, numbersInfo[vid]?.number ?: "")
    }

    override fun onSwipeRight(position: Int) {
        notifyItemChanged(position)
        val vid = cardOrder.getOrNull(position) ?: return
        onCardSelectedListener?.invoke(vid)
    }

    override fun getIconSize(): Int = swipeSlop

    /** Only the cards on the phone move; a null position asks whether dragging is on at all. */
    override fun isSwipeable(position: Int?): Boolean =
        if (position == null) cardOrder.size > 1 else position < cardOrder.size && cardOrder.size > 1

    override fun getPinnedPositions(): List<Int> = (cardOrder.size until itemCount).toList()

    override fun getFixedPositions(): List<Int> = emptyList()

    override fun getFilteredPositions(): List<Int> = listOf(-1)

    override fun hasFilter(): Boolean = true

    override fun canMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition >= cardOrder.size || toPosition >= cardOrder.size) return false
        cardOrder.add(toPosition, cardOrder.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
        try {
            onOrderChangedListener?.invoke(ArrayList(cardOrder))
        } catch (ignored: Exception) {
        }
        return true
    }

    override fun clearSelection() {}

    inner class EditCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberText: TextView = itemView.findViewById(R.id.cardNumber)
        val numberOnlyText: TextView = itemView.findViewById(R.id.cardNumberOnly)
        val descriptionText: TextView = itemView.findViewById(R.id.cardDescription)
        val colorIcon: ImageView = itemView.findViewById(R.id.colorIcon)
        val controlFlag: ImageView = itemView.findViewById(R.id.controlFlag)
        val changeLayout: FrameLayout = itemView.findViewById(R.id.changeLayout)
    }

    class TitleViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TITLE) {
            val title = TextView(parent.context)
            title.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return TitleViewHolder(title)
        }
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.favorite_card_edit_item, parent, false)
        return EditCardViewHolder(itemView)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleViewHolder) {
            holder.titleView.text = context.getString(R.string.virtualCardRestoreListTitle)
            return
        }
        val viewHolder = holder as EditCardViewHolder
        viewHolder.controlFlag.setOnTouchListener(null)
        viewHolder.controlFlag.setOnClickListener(null)
        viewHolder.changeLayout.setOnClickListener(null)
        if (position < cardOrder.size) {
            val vid = cardOrder[position]
            val number = numbersInfo[vid]?.number ?: ""
            val visual = visualInfos[vid]
            bindNumber(viewHolder, number, visual?.name)
            viewHolder.colorIcon.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(visual?.color))
            // The handle starts a drag at once when pressed; with a single card there is nothing
            // to reorder.
            if (cardOrder.size > 1) {
                viewHolder.controlFlag.visibility = View.VISIBLE
                viewHolder.controlFlag.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) dragStartListener.onHolderBound(viewHolder)
                    false
                }
            } else {
                viewHolder.controlFlag.visibility = View.INVISIBLE
            }
            viewHolder.changeLayout.setOnClickListener(ActionClickListener(number, this, vid))
            return
        }
        viewHolder.controlFlag.visibility = View.INVISIBLE
        val item = if (position < restoreTitlePosition()) availableItems[position - cardOrder.size]
            else restorableItems[position - restoreTitlePosition() - 1]
        bindNumber(viewHolder, item.number, item.profile?.let { profiles[it]?.name })
        val profileColor = item.profile?.let { profiles[it]?.color?.id }?.let { colors[it] }
        if (profileColor != null) {
            // An ImageView draws only a drawable with a size: the icon's 24dp.
            viewHolder.colorIcon.setImageDrawable(ColorUtils.createRoundedHexColorDrawable(profileColor.default)
                .apply { intrinsicWidth = app.util.AppHelpers.dp(24); intrinsicHeight = intrinsicWidth })
        } else {
            viewHolder.colorIcon.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(null))
        }
        if (position > restoreTitlePosition()) {
            // Action 1 of SectorIconClickListener hands the restorable card at this row to onCardActionListener.
            viewHolder.colorIcon.setOnClickListener(SectorIconClickListener(position, 1, this))
        } else {
            viewHolder.colorIcon.setOnClickListener(null)
        }
    }

    /** A named card shows its name and the spaced number; an unnamed one only the number. */
    private fun bindNumber(viewHolder: EditCardViewHolder, number: String, name: String?) {
        val formattedNumber = Pattern.compile("...").matcher(number).replaceAll("$0 ")
        viewHolder.numberText.text = formattedNumber
        viewHolder.numberOnlyText.text = formattedNumber
        if (!name.isNullOrEmpty()) {
            viewHolder.descriptionText.text = name
            viewHolder.numberOnlyText.visibility = View.GONE
            viewHolder.descriptionText.visibility = View.VISIBLE
            viewHolder.numberText.visibility = View.VISIBLE
        } else {
            viewHolder.numberOnlyText.visibility = View.VISIBLE
            viewHolder.descriptionText.visibility = View.INVISIBLE
            viewHolder.numberText.visibility = View.INVISIBLE
        }
    }

    companion object {
        const val VIEW_CARD = 0
        const val VIEW_TITLE = 1
        const val VIEW_RESTORABLE = 2
    }
}
