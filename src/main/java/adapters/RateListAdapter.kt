/*
 * Lists CardOperationItem entries as rate rows, each with a description and a price, and shows the
 * card number and optional card name above the first row only. Each price is the item's min
 * divided by 100 and printed with priceFormat. Only the pay text in a row is clickable, and it
 * passes the item at the holder's current position to onItemClickListener.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.ps55.omka.R

class RateListAdapter(
    activity: FragmentActivity,
    private val items: MutableList<CardOperationItem>,
    private val cardNumber : String,
    private val cardName: String?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val ITEM_TYPE = 0
    }

    var onItemClickListener: ((item: CardOperationItem)->Unit)? = null

    /**
     * Uses a dot as separator and at most two fraction digits with no trailing zeros, so a min of
     * 4550 prints as 45.5 and 1999 prints as 19.99.
     */
    private val priceFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun getItemCount(): Int  = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as RateViewHolder
        with(holder) {
            val nameNumberLayout = nameNumberLayout
            val nameText = cardNameText
            val numberText = cardNumberText
            // Each branch sets visibility explicitly because a recycled holder may have shown the
            // header for row 0 before.
            if (position > 0) {
                nameNumberLayout.visibility = View.GONE
                numberText.visibility       = View.GONE
                nameText.visibility = View.GONE
            } else {
                nameNumberLayout.visibility = View.VISIBLE
                numberText.visibility       = View.VISIBLE
                // Splits the card number into groups of three characters
                val number = Pattern.compile("...").matcher(cardNumber).replaceAll("\$0 ")
                numberText.text = number
                // A null or empty name hides only its own view, and the number still shows.
                if (cardName.isNullOrEmpty())
                    nameText.visibility = View.GONE
                else {
                    nameText.visibility = View.VISIBLE
                    nameText.text = cardName
                }
            }
            rateText.text = items[position].description
            priceText.text = priceFormat.format(items[position].min.toFloat() / 100f) + " ₽"
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        RateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rate_item, parent, false))

    inner class RateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardNumberText: TextView  = itemView.findViewById(R.id.cardNumber)
        val cardNameText: TextView  = itemView.findViewById(R.id.cardName)
        val rateText: TextView  = itemView.findViewById(R.id.rateText)
        val priceText: TextView = itemView.findViewById(R.id.priceText)
        val nameNumberLayout: LinearLayout = itemView.findViewById(R.id.nameNumber)

        init {
            var payText: TextView = itemView.findViewById(R.id.payText)
            payText.setOnClickListener { payText ->
                with(payText) {
                    this@RateListAdapter.onItemClickListener?.invoke(items[adapterPosition])
                }
            }
        }
    }
}
