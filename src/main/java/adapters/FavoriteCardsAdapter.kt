/*
 * Shows an editable list of favourite cards in a RecyclerView and plugs into a swipe and drag
 * helper through SwipeCallbacks. The adapter holds the mutable cards list: binding reads it by
 * position, canMove reorders it in place and pushes out the new order of numbers, and the swipe
 * handlers pass the swiped card to one of two callbacks. Each row's handle gets a touch listener
 * built from the adapter and the holder. The handle is shown, and rows can be swiped, only while
 * more than one card exists.
 */
package adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ColorUtils
import app.swipe.HolderBindListener
import app.swipe.SwipeCallbacks
import app.ui2.LoggingClickListener
import app.ui2.ViewTouchListener
import java.util.Collections
import java.util.regex.Pattern
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.ps55.omka.R

class FavoriteCardsAdapter(
    val dragStartListener: HolderBindListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeCallbacks {

    /**
     * Rows are read straight from this list. Within this adapter, only its own swipe and move
     * handlers send notify calls, so any other change to the list needs its own notify.
     */
    var cards = mutableListOf<FavoriteCardItem>()
    var onItemClickListener: ((FavoriteCardItem) -> Unit)? = null
    var onSwipeListener: ((FavoriteCardItem) -> Unit)? = null
    var onOrderChangedListener: ((List<String>) -> Unit)? = null
    /**
     * 30dp converted to pixels, returned as the swipe icon size.
     */
    val swipeSlop = app.util.AppHelpers.dp(30)

    @SuppressLint("NotifyDataSetChanged")
    override fun onSwipeLeft(position: Int) {
        // The list is not changed, so a full refresh puts the swiped row back in place before the
        // card is handed to onSwipeListener.
        notifyDataSetChanged()
        onSwipeListener?.invoke(cards[position])
    }

    override fun onSwipeRight(position: Int) {
        notifyDataSetChanged()
        // Same refresh as a left swipe, but the card goes to onItemClickListener instead.
        onItemClickListener?.invoke(cards[position])
    }

    override fun getIconSize(): Int = swipeSlop

    override fun isSwipeable(position: Int?): Boolean {
        // The position is ignored: with a single card nothing can be swiped, which matches the
        // handle being hidden in onBindViewHolder.
        return cards.size > 1
    }
    override fun getPinnedPositions(): List<Int> {
        return listOf(-1)
    }
    override fun getFixedPositions(): List<Int> {
        return emptyList()
    }
    override fun getFilteredPositions(): List<Int> {
        return listOf(-1)
    }
    override fun hasFilter(): Boolean {
        return true
    }
    /**
     * Moves the entry in `cards` from one position to the other and reports the new order as a list
     * of card numbers. Rows between the two positions shift by one, matching the notified move.
     * Exceptions from the listener are swallowed, and the move is always accepted.
     */
    override fun canMove(from: Int, to: Int): Boolean {
        // Example: with cards A, B, C, D, from 0 and to 2, removeAt gives B, C, D and add at index
        // 2 gives B, C, A, D.
        cards.add(to, cards.removeAt(from))
        notifyItemMoved(from, to)
        try {
            val orderedNumbers = cards.map { it.number }
            onOrderChangedListener?.invoke(orderedNumbers)
        } catch (ignored: Exception) { }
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

    override fun getItemCount(): Int = cards.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates EditCardViewHolder.
        val viewHolder = holder as EditCardViewHolder
        val item = cards[position]
        // Each run of three characters gets a trailing space, so "123456789" becomes "123 456 789
        // " and "1234567" becomes "123 456 7".
        val formattedNumber = Pattern.compile("...").matcher(item.number).replaceAll("$0 ")
        viewHolder.numberText.setText(formattedNumber)
        val formattedNumberOnly = Pattern.compile("...").matcher(item.number).replaceAll("$0 ")
        viewHolder.numberOnlyText.setText(formattedNumberOnly)
        // A null or empty name makes the number the only text shown in the row.
        val isPlainNumberVisible = item.name.isNullOrEmpty()
        val descriptionFd = viewHolder.descriptionText

        if (!isPlainNumberVisible) {
            var description = ""
            try {
                // Names longer than 20 characters are cut to their first 20.
                description = if (item.name!!.length > 20) {
                    item.name!!.take(20)
                } else {
                    item.name!!
                }
            } catch (ignored: Exception) { }
            descriptionFd.text = description
            viewHolder.numberOnlyText.visibility = View.GONE
            descriptionFd.visibility = View.VISIBLE
            viewHolder.numberText.visibility = View.VISIBLE
        } else {
            viewHolder.numberOnlyText.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps these views' space in the row layout.
            descriptionFd.visibility = View.INVISIBLE
            viewHolder.numberText.visibility = View.INVISIBLE
        }

        // The handle's state is set on every bind, because a recycled holder keeps whatever a
        // previous row left. The non-null assertion on the drawable throws if it cannot be loaded.
        if (cards.size <= 1) {
            viewHolder.controlFlag.visibility = View.INVISIBLE
        } else {
            viewHolder.controlFlag.alpha = 1f
            viewHolder.controlFlag.visibility = View.VISIBLE
            viewHolder.controlFlag.setImageDrawable(ContextCompat.getDrawable(App.me, R.drawable.ic_trcard)!!)
            viewHolder.controlFlag.setOnTouchListener(ViewTouchListener(1, this, viewHolder))
            viewHolder.controlFlag.setOnClickListener(LoggingClickListener(4))
        }

        // The colour swatch is built from the item's color value, and the click listener on
        // changeLayout is given the adapter and the current item.
        viewHolder.colorIcon.setImageDrawable(
            ColorUtils.createFavoriteColorDrawable(item.color)
        )
        viewHolder.changeLayout.setOnClickListener(
            com.google.android.material.snackbar.a_2(6, this, item)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.favorite_card_edit_item, parent, false)
        return EditCardViewHolder(itemView)
    }
}
