/*
 * Shows widget card entries as rows with a spaced card number, a description, a colored dot and a
 * divider, and reports row taps through onItemClick. Each bind first clears every view and the
 * click listener, so a recycled row never keeps the previous card's data. It then fills the row
 * inside a try whose failures are swallowed, which leaves the row as far as it got.
 */
package adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cards.WidgetCardInfo
import ru.ps55.omka.R

class CardWidgetAdapter(private val context: Context, cardsInfo: ArrayList<WidgetCardInfo>) :
    RecyclerView.Adapter<CardWidgetAdapter.CardWidgetViewHolder>() {

    /**
     * Holds the same list object passed to the constructor. Positions used in binding and in
     * clicks index into it.
     */
    val items = cardsInfo

    var onItemClick: ((WidgetCardInfo) -> Unit)? = null

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CardWidgetViewHolder, position: Int) {
        val desView = holder.descriptionView
        val numberView = holder.numberView
        numberView.visibility = View.VISIBLE
        val colorView = holder.colorIconView
        colorView.visibility = View.VISIBLE
        numberView.text = ""
        desView.text = ""
        colorView.setImageDrawable(null)
        holder.clickerView.setOnClickListener(null)
        holder.dividerView.visibility =
            if (position != items.size - 1) View.VISIBLE
            else View.INVISIBLE  // Убираем разделитель после элемента
        try {
            // The lambda captures the position of this bind, so rows must be bound again after the
            // list changes for taps to reach the right item.
            holder.clickerView.setOnClickListener {
                onItemClick?.invoke(items[position])
            }

            // Fallback description: the profile name, or a string resource when the profile or its
            // name is null or empty, or when reading it throws.
            val cardName = try {
                if (items[position].profile?.name.isNullOrEmpty()) context.getString(R.string.appBarTitleVirtualCard) else
                    items[position].profile?.name
            } catch (e: Exception) { context.getString(R.string.appBarTitleVirtualCard) }
            // Appends a space after each run of three characters, so 12345678 becomes 123 456 78.
            // A length that is a multiple of three ends with a trailing space.
            val number =
                items[position].number.replace("...".toRegex(), "$0 ")

            numberView.text = number
            // The entry's own name wins when it is non-empty; otherwise cardName is shown.
            desView.text =
                items[position].name.takeIf { s -> s.isNullOrEmpty() == false }
                    ?: cardName
            desView.visibility = View.VISIBLE
            numberView.visibility = View.VISIBLE
            var color = items[position].color
            // Colors may arrive with or without a leading #, so FF5722 becomes #FF5722 before
            // parsing.
            color = if (!color.startsWith("#")) "#$color" else color
            val d: ShapeDrawable = ShapeDrawable(OvalShape())
            // The oval has no real size of its own and is sized by the ImageView that shows it.
            d.intrinsicHeight = 1
            d.intrinsicWidth = 1
            d.paint.color = Color.parseColor(color)
            colorView.setImageDrawable(d)
        } catch (e: Exception) {
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CardWidgetViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_card_item, parent, false)
        return CardWidgetViewHolder(view)
    }

    inner class CardWidgetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val numberView: TextView = itemView.findViewById(R.id.cardNumber)
        val descriptionView: TextView = itemView.findViewById(R.id.cardDescription)
        val colorIconView: ImageView = itemView.findViewById(R.id.colorIcon)
        val dividerView: View = itemView.findViewById(R.id.itemDivider)
        val clickerView: View = itemView.findViewById(R.id.clicker)
    }
}
