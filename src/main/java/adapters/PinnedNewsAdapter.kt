/*
 * Shows pinned news as cards whose background colors cycle through six colors read at
 * construction. When withPadding is false, each bind sets the row padding and widens the outer
 * edge of the first and last rows; otherwise the layout's own padding stays. A tap on a card
 * passes that row's NewsInfo to onNewsClick.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util.AppHelpers
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.prefs.Logging
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.ps55.omka.R

/**
 * context is used only to resolve the six colors when the adapter is built.
 */
class PinnedNewsAdapter(context: Context, val news : List<NewsInfo>, val withPadding: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onNewsClick: Function1<(NewsInfo), Unit>? = null

    override fun getItemCount(): Int = news.size

    inner class PinnedNewsHolder(v: View) : RecyclerView.ViewHolder(v) {

        val rootLayout = itemView.findViewById<ConstraintLayout>(R.id.pinnedNewsItemView)
        val categoryView = itemView.findViewById<TextView>(R.id.newsCategory)
        val titleView = itemView.findViewById<TextView>(R.id.newsTitle)
        val cardView = itemView.findViewById<CardView>(R.id.newsCard)

        init {
            // Reads adapterPosition when the card is tapped, rather than capturing the position at
            // bind time.
            cardView.setOnClickListener { _ ->
                val pos = adapterPosition
                val info = news[pos]
                onNewsClick?.invoke(info)
            }
        }
    }

    val backgroundColors = listOf(
        ContextCompat.getColor(context,R.color.pinnedNewsItemBacgroundColor1),
        ContextCompat.getColor(context,R.color.pinnedNewsItemBacgroundColor2),
        ContextCompat.getColor(context,R.color.pinnedNewsItemBacgroundColor3),
        ContextCompat.getColor(context,R.color.pinnedNewsItemBacgroundColor4),
        ContextCompat.getColor(context,R.color.pinnedNewsItemBacgroundColor5),
        ContextCompat.getColor(context,R.color.pinnedNewsItemBacgroundColor6),
    )


    override fun onBindViewHolder(v: RecyclerView.ViewHolder, position: Int) {
        val holder = v as PinnedNewsHolder

        val newsItem = news[position]

        // Padding is set on every bind because holders are recycled. Row 0 gets a 15dp left edge,
        // the last row a 15dp right edge, and the rest 10dp left and 0 right, all with 5dp top and
        // bottom. A one-item list takes only the row-0 branch, so its right edge stays 0.
        if (!withPadding) {
            val paddingLeft = AppHelpers.dp(10)
            val paddingTop = AppHelpers.dp(5)
            val paddingRight = 0
            val paddingBottom = AppHelpers.dp(5)

            holder.rootLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            if (position == 0) {
                Logging.log("COLOT_NEWS", "PAD 15", false)
                holder.rootLayout.setPadding(AppHelpers.dp(15), paddingTop, paddingRight, paddingBottom)
            }
            else {
                Logging.log("COLOT_NEWS", "PAD XZ", false)
                if (position == news.lastIndex) {
                    holder.rootLayout.setPadding(paddingLeft, paddingTop, AppHelpers.dp(15), paddingBottom)
                    Logging.log("COLOT_NEWS", "PAD 10", false)
                }
            }
        }
        holder.titleView.text = newsItem.title
        holder.categoryView.text = newsItem.category

        Logging.log("COLOT_NEWS", "POSITION $position", false)
        val colors = backgroundColors
        // Both branches equal position modulo the list size, so with six colors position 7 uses
        // index 1.
        val color = if (position < colors.size) colors[position] else colors[position%colors.size]

        holder.cardView.setCardBackgroundColor(color)

    }

    override fun onCreateViewHolder(p: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val v = LayoutInflater.from(p.context).inflate(R.layout.pinned_news_item, p, false)
        val holder: PinnedNewsHolder = PinnedNewsHolder(v)

        return holder
    }

}
