/*
 * Binds paged card operations into rows that show a sector icon, a card colour swatch, the grouped
 * card number, the amount in rubles, a status label and a formatted time. The swatch colour comes
 * from the favourites list. For mode 2 operations it comes instead from a chain of lookups through
 * the constructor's maps, falling back to a virtual card colour. As in the news list, newly
 * reached rows slide up with a stagger driven by lastAnimatedPosition and finishedAnimations,
 * which OperationAnimationListener updates. Clicks pass the current item to onItemClickListener.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import app.prefs.ColorUtils
import app.prefs.DateUtils
import app.prefs.FeatureFlags

/**
 * The maps are only read while binding, so changes to them appear only in rows bound afterwards.
 */
class OperationsAdapter(
    private val context: Context,
    private val favorites: List<FavoriteCardItem>,
    private val cardVisualInfoByNumber: HashMap<String, VirtualCardVisualInfo>,
    private val cardProfileIdByNumber: HashMap<String, Int?>,
    private val profilesById: HashMap<Int, CardProfile>,
    private val colorsById: HashMap<Int, CardColor>,
    private val cardsByNumber: HashMap<String, CardListItem>
) :
    PagingDataAdapter<OperationItem, OperationsAdapter.OperationViewHolder>(OperationDiffCallback) {

    /**
     * Gives up to two decimals with a dot separator whatever the device locale, and drops trailing
     * zeros.
     */
    private val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun onBindViewHolder(holder: OperationViewHolder, position: Int) {
        getItem(position)?.apply {
            // Only the first row gets the extra top spacing.
            holder.topPaddingView.visibility = if (position == 0) View.VISIBLE else View.GONE

            val context = context

            // Sector icons appear only when more than one card sector is enabled.
            val sectorCount = FeatureFlags.getCardSectors().size
            if (sectorCount > 1) {
                holder.icon.visibility = View.VISIBLE
                try {
                    // The drawable is looked up by a name built from the operation's sector.
                    // getIdentifier returns 0 when no such drawable exists, and that case goes
                    // through the catch to the default sector icon.
                    val iconId = context.resources.getIdentifier(
                        "ic_transaction_history_sector_$sector",
                        "drawable",
                        context.packageName
                    )

                    if (iconId != 0) {
                        holder.icon.setImageResource(iconId)
                    } else {
                        throw Exception()
                    }
                } catch (e: Exception) {
                    holder.icon.setImageResource(R.drawable.ic_transaction_history_sector_def)
                }
            } else {
                holder.icon.visibility = View.GONE
            }

            val cardNumber = number

            // Outside mode 2 the colour is that of the last favourite with this card number, or 0
            // when the card isn't among the favourites.
            val cardColor = if (mode != 2) {
                ColorUtils.createRoundedFavoriteColorDrawable (
                    favorites
                        .lastOrNull { it.number == cardNumber }
                        ?.color
                        ?: 0
                )
            } else {
                val color: String? = try {
                    // Walks from card number to card key, then profile id, profile, colour id and
                    // colour, and takes that colour's default hex. A missing link yields null, and
                    // so does any exception.
                    colorsById[profilesById[cardProfileIdByNumber[cardsByNumber.entries.firstOrNull { it.value.number == cardNumber }?.key]]?.color?.id]?.default
                } catch (_: Exception) {
                    null
                }

                // Without a profile colour, the virtual card's colour for this number is used, or
                // 0 if none is known.
                if (!color.isNullOrEmpty()) {
                    ColorUtils.createRoundedHexColorDrawable(color)
                } else {
                    ColorUtils.createRoundedVirtualCardColorDrawable (
                        cardVisualInfoByNumber[cardNumber]
                            ?.color
                            ?:0
                    )
                }
            }

            holder.colorView.background = cardColor

            // Inserts a space after every three characters, so "123456789" becomes "123 456 789 ".
            holder.cardNumberView.text = Pattern.compile("...").matcher(number).replaceAll("$0 ")
            // The amount is divided by 100 before formatting: 12345 gives "123.45 ₽" and 1200
            // gives "12 ₽".
            holder.amountView.text = amountFormat.format(amount / 100f) + " ₽"
            // Statuses 200 to 202 are labelled by operation type, type 1 as a change and any other
            // type as an add. Unknown statuses get an empty label.
            holder.statusView.text = when (status) {
                0 -> context.getString(R.string.operationStatusCreate)
                1 -> context.getString(R.string.operationStatusPaid)
                2, 3 -> context.getString(R.string.operationStatusError)
                100, 101, 102, 103 -> context.getString(R.string.operationStatusCancel)
                200, 201, 202 -> {
                    context.getString(
                        when (type) {
                            1 -> R.string.operationTypeChange
                            else -> R.string.operationTypeAdd
                        }
                    )
                }
                else -> ""
            }

            // This range covers the error statuses 2 and 3 and also the cancel statuses 100 to
            // 103. So 101 shows in the error colour, while 1 or 200 use the default colour.
            if (status in 2..199) {
                app.util.ScreenHelpers.setTextColor(R.color.operationListItemStatusErrorColor, holder.statusView)
            } else {
                app.util.ScreenHelpers.setTextColor(R.color.operationListItemStatusDefaultColor, holder.statusView)
            }

            holder.timeView.text = DateUtils.convertDateFormat(
                created,
                DateUtils.DatePatterns.SERVER_FULL,
                DateUtils.DatePatterns.APP_FULL
            )
        }

        // Same staggered slide as the news list: rows past the furthest animated position get 25
        // ms for each row ahead of finishedAnimations.
        if (position > lastAnimatedPosition) {
            val animation = AnimationUtils.loadAnimation(App.state.context, R.anim.orders_up_from_bottom)
            animation.startOffset = abs((holder.absoluteAdapterPosition - finishedAnimations) * 100 / 4).toLong()
            animation.setAnimationListener(OperationAnimationListener(this))

            holder.itemView.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OperationViewHolder {
        return OperationViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.operation_item, parent, false)
        )
    }

    var lastAnimatedPosition = -1
    var finishedAnimations: Int = 0

    var onItemClickListener: ((OperationItem) -> Unit)? = null

    inner class OperationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The item is fetched at click time, so a recycled holder reports the row it currently
            // shows.
            view.setOnClickListener { getItem(absoluteAdapterPosition)?.let { onItemClickListener?.invoke(it) } }
        }

        val icon = view.findViewById<ImageView>(R.id.imageInfo)
        val cardNumberView: TextView = view.findViewById(R.id.cardNumber)
        val timeView: TextView = view.findViewById(R.id.operationTime)
        val amountView: TextView = view.findViewById(R.id.operationAmount)
        val statusView: TextView = view.findViewById(R.id.operationStatus)
        val colorView = view.findViewById<FrameLayout>(R.id.cardColor)

        val topPaddingView = view.findViewById<View>(R.id.topPaddingView)
    }

    object OperationDiffCallback : DiffUtil.ItemCallback<OperationItem>() {
        override fun areItemsTheSame(oldItem: OperationItem, newItem: OperationItem): Boolean {
            // An operation whose status changes counts as a different item, so DiffUtil replaces
            // its row rather than rebinding it.
            return oldItem.id == newItem.id && oldItem.status == newItem.status
        }

        override fun areContentsTheSame(oldItem: OperationItem, newItem: OperationItem): Boolean {
            return oldItem == newItem
        }
    }

    companion object {
        const val VIEW_TYPE = 0
    }
}
