/*
 * Binds a list of card profiles into recycled card rows, each showing a title and artwork chosen
 * from the profile's color entry. A caller fills colorsById, keyed by color id, before rows are
 * bound. onBindViewHolder looks up each card's color there and picks one of three looks: a flat
 * default background with the ornament, a hex background taken from the artwork field, or a Base64
 * image that replaces the ornament. visibleCards starts as the constructor list, and both
 * getItemCount and binding read it.
 */
package adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppHelpers
import app.coroutines.CoroutineUtils
import app.prefs.Logging
import app.prefs.decodeBase64
import java.util.HashMap
import java.util.regex.Pattern
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.ps55.omka.R

class CardIssueAdapter(
    private val context: Context,
    private val cards: List<CardProfile>
) : RecyclerView.Adapter<CardIssueAdapter.CardIssueViewHolder>() {

    var onCompleted: ((Unit) -> Unit)? = null

    /**
     * Positions in getItemCount and onBindViewHolder index into this list, not into cards.
     */
    var visibleCards = cards

    override fun getItemCount() = visibleCards.size

    override fun onBindViewHolder(holder: CardIssueViewHolder, position: Int) {
        val cardOrnament = holder.ornamentView
        // Rows are recycled, so the default ornament, background and visible image are reset
        // first; without this a row keeps the previous card's artwork.
        cardOrnament.setImageResource(R.drawable.img_adv_card)
        holder.cardView.setCardBackgroundColor(holder.defaultCardColor)
        val cardImage = holder.imageView
        cardImage.visibility = View.VISIBLE
        val cardTitle = holder.titleView

        // A null name and an empty name both fall back to the same string resource.
        val name = visibleCards[position].name ?: context.getString(R.string.virtCardIssueDialogCardTitle)
        cardTitle.text = name.ifEmpty { context.getString(R.string.virtCardIssueDialogCardTitle) }

        try {
            // A card with no color, or whose color id is missing from colorsById, yields null here
            // and keeps the default look set above.
            val color = visibleCards[position].color?.let {
                colorsById[it.id]
            }

            Logging.logger.log(
                "ISSUE_COLOR",
                "position $position | color $color",
                false
            )

            if (color == null) {
                cardOrnament.setImageResource(R.drawable.img_adv_card)
                return
            }
            val cardBody = holder.cardView
            // Null or empty artwork gives a flat card whose background comes from color.default, a
            // hex value without a leading #, so 1E88E5 becomes #1E88E5.
            if (color.artwork.isNullOrEmpty()) {
                cardBody.setCardBackgroundColor(Color.parseColor("#" + color.default))
                cardOrnament.setImageResource(R.drawable.img_card_ornament)
            } else {
                val p: Pattern =
                    Pattern.compile("^(?:[0-9a-fA-F]{3}){1,2}$")
                if (p.matcher(color.artwork).matches()) {
                    try {
                        cardBody.setCardBackgroundColor(Color.parseColor("#" + color.artwork))
                        cardOrnament.setImageResource(R.drawable.img_card_ornament)
                    } catch (e: Exception) {
                        cardBody.setCardBackgroundColor(Color.parseColor("#" + color.default))
                        cardOrnament.setImageResource(R.drawable.img_card_ornament)
                    }
                } else {
                    // Empty decoded bytes skip the image and fall back to the default background.
                    val artworkBytes = color.artwork.decodeBase64()
                    if (artworkBytes.isNotEmpty()) {
                        try {
                            var artworkImage =
                                BitmapFactory.decodeByteArray(artworkBytes, 0, artworkBytes.size)
                            artworkImage = CoroutineUtils.roundCornersXY(artworkImage, AppHelpers.dp(0), AppHelpers.dp(0))
                            cardOrnament.setImageDrawable(BitmapDrawable(context.resources, artworkImage))
                            // With the decoded image in the ornament slot, the separate card image
                            // is made invisible but still keeps its layout space.
                            cardImage.visibility = View.INVISIBLE
                        } catch (e: Exception) {
                            cardBody.setCardBackgroundColor(Color.parseColor("#" + color.default))
                        }
                    } else {
                        cardBody.setCardBackgroundColor(Color.parseColor("#" + color.default))
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception not caught closer in, such as an unparsable color.default, ends here
            // and restores the default ornament.
            cardOrnament.setImageResource(R.drawable.img_adv_card)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CardIssueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.virtual_card_issue_item, parent, false
        )
        return CardIssueViewHolder(view)
    }

    inner class CardIssueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView = itemView.findViewById<CardView>(R.id.VCard)
        /**
         * Captured once from the inflated layout, so each bind can restore the original background
         * before it applies a card color.
         */
        val defaultCardColor = cardView.cardBackgroundColor
        val cardBody = itemView.findViewById<CardView>(R.id.VCardBody)
        val titleView = itemView.findViewById<TextView>(R.id.VCardTitle)
        val ornamentView = itemView.findViewById<ImageView>(R.id.VCardOrnament)
        val imageView = itemView.findViewById<ImageView>(R.id.VCardImage)
    }

    /**
     * Must be filled before rows bind. Entries added later only show once the affected rows are
     * bound again.
     */
    var colorsById: HashMap<Int, CardColor> = hashMapOf()
}
