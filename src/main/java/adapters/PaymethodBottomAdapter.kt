/*
 * Lists payment cards in a picker where a null entry stands for a new-card row, and flags one
 * fixed position. Binding hides the divider under the last row and shows the flag only at
 * selectedPosition. It then either formats a card like the main list or shows the new-card label
 * and icon. Each holder sets its click listener once at creation, and that listener reports the
 * current item and position to clickListener. Because items and selectedPosition are fixed at
 * construction, moving the flag needs a new adapter.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import app.prefs.CardBrandResolver
import app.prefs.DateUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.ps55.omka.R

/**
 * A selectedPosition outside the range of items, such as -1, leaves every flag hidden.
 */
class PaymethodBottomAdapter(
    val items: List<PaymethodItem?>,
    val selectedPosition: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Called with null as the item for a new-card row, so handlers must check before reading it.
     */
    var clickListener: Function2<PaymethodItem?, Int, Unit>? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(v: RecyclerView.ViewHolder, position: Int) {
        val holder = v as PaymethodBottomHolder

        val item = items.get(position)

        val size = items.size

        holder.apply {
            // With three items, only position 2 hides its divider.
            if (position == size - 1) {
                dividerView.visibility = View.GONE
            } else {
                dividerView.visibility = View.VISIBLE
            }

            // Set on every bind, not only for the selected row, because a recycled holder may
            // still show the flag from another row.
            if (selectedPosition == position) {
                flagView.visibility = View.VISIBLE
            } else {
                flagView.visibility = View.INVISIBLE
            }

            if (item != null) {
                numberView.visibility = View.VISIBLE
                expdateView.visibility = View.VISIBLE
                newCardView.visibility = View.GONE

                // Same padding and grouping as the main list: asterisks are added one at a time
                // until the length reaches 16, then a space follows each group of four.
                var numberStr = items.get(position)!!.name!!
                while (numberStr.length < 16 && numberStr.contains("*")) {
                    numberStr = numberStr.replaceFirst("*", "**")
                }
                val pattern = Regex("....")
                // For "12**3456", padding gives "12**********3456", and grouping turns that into
                // "12** **** **** 3456 ".
                numberStr = numberStr.replace(pattern, "$0 ")

                numberView.text = numberStr
                numberOnlyView.text = numberStr

                // A card entry needs a non-null expdate; an empty string selects the number-only
                // layout.
                val expdateStr = item.expdate!!
                val hasExpdate = (expdateStr.length > 0)

                if (hasExpdate) {
                    expdateView.text = DateUtils.convertDateFormat(
                        item.expdate,
                        DateUtils.DatePatterns.SERVER_UP_TO_MOUNTH,
                        DateUtils.DatePatterns.APP_EXPDATE
                    )
                    expdateView.visibility = View.VISIBLE
                    numberView.visibility = View.VISIBLE
                    numberOnlyView.visibility = View.GONE
                }
                else {
                    expdateView.text = ""
                    expdateView.visibility = View.INVISIBLE
                    numberView.visibility = View.INVISIBLE
                    numberOnlyView.visibility = View.VISIBLE
                }

                val iconId = CardBrandResolver.getIconRes(item.name)

                // Zero from the resolver hides the icon.
                if (iconId != 0) {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageDrawable(AppCompatResources.getDrawable(App.context, iconId))
                } else {
                    iconView.visibility = View.INVISIBLE
                }
            }
            else {
                // This branch hides numberOnlyView, which a recycled holder can still show
                // from a card row.
                numberView.visibility = View.INVISIBLE
                numberOnlyView.visibility = View.GONE
                expdateView.visibility = View.INVISIBLE
                newCardView.visibility = View.VISIBLE

                // The new-card row always shows the same drawable, which replaces any brand icon
                // left on a recycled holder.
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_new_card))
            }
        }
    }

    override fun onCreateViewHolder(p: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(p.context).inflate(R.layout.paymethod_bottom_item, p, false)
        val holder: PaymethodBottomHolder = PaymethodBottomHolder(v)

        return holder
    }

    /**
     * Declared inner so the click listener can read items and clickListener of the adapter.
     */
    inner class PaymethodBottomHolder(v: View) : RecyclerView.ViewHolder(v) {

        val numberView = itemView.findViewById<TextView>(R.id.paymethodNumber)
        val numberOnlyView = itemView.findViewById<TextView>(R.id.paymethodNumberOnly)
        val expdateView = itemView.findViewById<TextView>(R.id.paymethodExpdate)
        val iconView = itemView.findViewById<ImageView>(R.id.paymethodIcon)
        val flagView = itemView.findViewById<ImageView>(R.id.controlFlag)
        val dividerView = itemView.findViewById<View>(R.id.paymethodDivider)
        val newCardView = itemView.findViewById<TextView>(R.id.paymethodNewCard)

        init {
            // Passes the item and its position, with the item null for the new-card row.
            // A click while adapterPosition is NO_POSITION (-1), during layout changes, is ignored.
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener?.invoke(items.get(adapterPosition), adapterPosition)
            }
        }
    }
}
