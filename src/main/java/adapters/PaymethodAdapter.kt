/*
 * Shows the saved payment cards in a RecyclerView and stars the one whose id is stored as the
 * selected method. Binding formats each masked number, chooses the expiry or number-only layout,
 * loads a brand icon and wires row taps to PaymethodClickListener. That listener calls back into
 * saveSelectedPaymethod, which writes the id to regional SharedPreferences, updates selectedId and
 * rebinds every row so the star follows the choice. The SwipeCallbacks members report no swiping,
 * moving or filtering, and a left swipe rebinds the rows and hands the row's item to
 * selectListener.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.AppHelpers
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.prefs.CardBrandResolver
import app.prefs.DateUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.utils.SettingsKeys
import ru.ps55.omka.R
import app.swipe.SwipeCallbacks
import app.ui2.LoggingClickListener

class PaymethodAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeCallbacks {

    /**
     * Returned as the only pinned and fixed position, and no bound row has position -1.
     */
    val noSelection = -1

    /**
     * Receives the item at the swiped position from onSwipeLeft; while unset, a swipe only
     * rebinds.
     */
    var selectListener: Function1<PaymethodItem, Unit>? = null
    var paymethods : MutableList<PaymethodItem> = mutableListOf()
    /**
     * Id of the stored choice, compared with item.id in onBindViewHolder; it stays empty, and no
     * row gets the star, until saveSelectedPaymethod sets it.
     */
    var selectedId: String = ""
    /**
     * Thirty density-independent pixels converted to pixels, reported as the swipe icon size.
     */
    val spacing = AppHelpers.dp(30)

    override fun getPinnedPositions(): List<Int> = listOf(noSelection)

    override fun getFixedPositions(): List<Int> = listOf(noSelection)

    override fun hasFilter(): Boolean = false

    override fun getFilteredPositions(): List<Int> = emptyList()

    override fun getIconSize(): Int = spacing

    override fun getItemCount(): Int = paymethods.size

    override fun isSwipeable(position: Int?): Boolean = false

    override fun clearSelection() {}

    override fun canMove(fromPosition: Int, toPosition: Int): Boolean = false

    override fun onSwipeRight(position: Int) {}

    override fun onSwipeLeft(position: Int) {
        // Rebinds all rows before reporting the item; position must lie within paymethods or the
        // lookup throws.
        notifyDataSetChanged()

        selectListener?.invoke(paymethods[position])
    }

    inner class PaymethodHolder(v: View) : RecyclerView.ViewHolder(v) {

        val numberView = itemView.findViewById<TextView>(R.id.paymethodNumber)
        val numberOnlyView = itemView.findViewById<TextView>(R.id.paymethodNumberOnly)
        val expdateView = itemView.findViewById<TextView>(R.id.paymethodExpdate)
        val iconView = itemView.findViewById<ImageView>(R.id.paymethodIcon)
        val flagView = itemView.findViewById<ImageView>(R.id.controlFlag)
        val changeLayout = itemView.findViewById<FrameLayout>(R.id.changeLayout)
    }

    /**
     * commit writes synchronously, so the id is stored before the rows are rebound with the new
     * star.
     */
    fun saveSelectedPaymethod(paymethodId: String) {
        val editor = App.context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(
            SessionStore.regionGroup
        ), Context.MODE_PRIVATE).edit()
        editor.putString("paymethod", paymethodId)
        editor.commit()

        selectedId = paymethodId
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(v: RecyclerView.ViewHolder, position: Int) {
        val holder = v as PaymethodHolder

        val item = paymethods[position]

        // add delimeters to number element
        var numberStr = paymethods[position].name!!
        // Pads masked numbers by adding one asterisk per pass until length reaches 16. For example
        // "12*3456" becomes "12**3456" (8), then "12***3456" (9), and so on up to 16 characters.
        // Without an asterisk the loop never runs.
        while (numberStr.length < 16 && numberStr.contains("*")) {
            numberStr = numberStr.replaceFirst("*","**")
        }
        // Each run of four characters gets a space after it, so "1234********5678" becomes "1234
        // **** **** 5678 " with a trailing space; a tail shorter than four characters gets no
        // space.
        val pattern = Regex("....")
        numberStr = numberStr.replace(pattern, "$0 ")

        holder.apply {
            numberView.text = numberStr
            numberOnlyView.text = numberStr
            // An empty expdate marks a card without expiry, and only numberOnlyView is shown; a
            // null expdate throws.
            val isActive = paymethods[position].expdate!!.isNotEmpty()

            if (isActive) {
                expdateView.text = DateUtils.convertDateFormat(
                    item.expdate!!,
                    DateUtils.DatePatterns.SERVER_UP_TO_MOUNTH,
                    DateUtils.DatePatterns.APP_EXPDATE)

                changeLayout.setOnClickListener(PaymethodClickListener(this@PaymethodAdapter, item, 0))
                expdateView.setTextColor(ContextCompat.getColor(App.context, R.color.paymethodExpiryDateDefaultColor))
                expdateView.visibility = View.VISIBLE
                numberView.visibility = View.VISIBLE
                numberOnlyView.visibility = View.GONE
            }
            else {
                expdateView.text = ""
                expdateView.visibility = View.INVISIBLE
                numberView.visibility = View.INVISIBLE
                numberOnlyView.visibility = View.VISIBLE

                changeLayout.setOnClickListener(PaymethodClickListener(this@PaymethodAdapter, item, 1))
            }

            // get icon for the card name
            val iconId = CardBrandResolver.getIconRes(paymethods[position].name)

            // Zero from the resolver means no icon; a drawable that fails to load also leaves the
            // icon hidden, so the row still binds.
            if (iconId != 0) {
                try {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageDrawable(AppCompatResources.getDrawable(App.context, iconId))
                }
                catch (e: Exception) {
                    iconView.visibility = View.INVISIBLE
                }
            } else {
                iconView.visibility = View.INVISIBLE
            }
            // This block sets the listener on changeLayout after the branches above, so this one
            // is what stays: the selected row logs code 6 on a tap, and any other row selects its
            // item through mode 2.
            flagView.apply {
                if (selectedId.length > 0 && item.id.equals(selectedId)) {
                    visibility = View.VISIBLE
                    setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_settings_star_active)!!)
                    changeLayout.setOnClickListener(LoggingClickListener(6))
                    flagView.setOnClickListener(LoggingClickListener(7))
                }
                else {
                    visibility = View.INVISIBLE
                    setOnClickListener(LoggingClickListener(8))
                    changeLayout.setOnClickListener(PaymethodClickListener(this@PaymethodAdapter, item, 2))
                }
            }
        }
    }

    override fun onCreateViewHolder(p: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val v = LayoutInflater.from(p.context).inflate(R.layout.paymethod_item, p, false)
        val holder: PaymethodHolder = PaymethodHolder(v)

        return holder
    }
}
