/*
 * Binds paged news items into rows that show an HTML-rendered title and a reformatted creation
 * date, with unread items in bold and read ones in the regular font. Paging diffs the pages
 * through NewsDiffCallback. Newly reached rows slide up with a staggered delay that depends on
 * lastAnimatedPosition and on finishedAnimations, which NewsAnimationListener increments as each
 * animation ends. Clicks pass the item under the row at click time to onItemClickListener.
 */
package adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.ps55.omka.R
import app.prefs.DateUtils

class NewsAdapter : PagingDataAdapter<NewsInfo, NewsAdapter.NewsViewHolder>(NewsDiffCallback) {

    /**
     * Both fonts are loaded once per adapter from the application context, and getFont yields null
     * when a font can't be loaded.
     */
    private val boldTypeface: Typeface? = ResourcesCompat.getFont(App.state.context, R.font.opensans_bold)
    private val regularTypeface: Typeface? = ResourcesCompat.getFont(App.state.context, R.font.opensans_regular)

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        getItem(position)?.apply {
            // Titles may carry HTML markup, so they are parsed into styled text rather than shown
            // raw.
            val htmlTitle = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)
            holder.titleView.text = htmlTitle

            when {
                read && regularTypeface != null -> holder.titleView.typeface = regularTypeface
                !read -> boldTypeface?.let { holder.titleView.typeface = it }
            }

            // The server timestamp is parsed and shown only down to the minute.
            holder.dateView.text = DateUtils.convertDateFormat(
                created,
                DateUtils.DatePatterns.SERVER_FULL,
                DateUtils.DatePatterns.APP_UP_TO_MINUTE
            )
        }

        // Only rows beyond the furthest row animated so far get the slide, so scrolling back up
        // shows rows without replaying it.
        if (position > lastAnimatedPosition) {
            val animation = AnimationUtils.loadAnimation(App.state.context, R.anim.orders_up_from_bottom)
            // The delay is 25 ms for each row ahead of the finished-animation count: adapter
            // position 5 with 2 finished gives (3 * 100) / 4 = 75 ms.
            animation.startOffset = abs((holder.absoluteAdapterPosition - finishedAnimations) * 100 / 4).toLong()
            animation.setAnimationListener(NewsAnimationListener(this))

            holder.itemView.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        return NewsViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.news_item, parent, false)
        )
    }

    /**
     * Starts at -1 so that the row at position 0 is animated too.
     */
    var lastAnimatedPosition = -1
    var finishedAnimations: Int = 0

    var onItemClickListener: ((NewsInfo) -> Unit)? = null

    inner class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The item is fetched at click time, so a recycled holder reports the row it currently
            // shows.
            view.setOnClickListener { getItem(absoluteAdapterPosition)?.let { onItemClickListener?.invoke(it) } }
        }

        val titleView: TextView = view.findViewById(R.id.newsTitle)
        val dateView: TextView = view.findViewById(R.id.newsDate)
    }

    object NewsDiffCallback : DiffUtil.ItemCallback<NewsInfo>() {
        override fun areItemsTheSame(oldItem: NewsInfo, newItem: NewsInfo): Boolean {
            // Items with the same id but a changed title or read flag count as different items, so
            // DiffUtil replaces such a row instead of rebinding it in place.
            return oldItem.id == newItem.id && oldItem.title == newItem.title && newItem.read == oldItem.read
        }

        override fun areContentsTheSame(oldItem: NewsInfo, newItem: NewsInfo): Boolean {
            return oldItem == newItem
        }
    }

    companion object {
        const val VIEW_TYPE = 0
    }
}
