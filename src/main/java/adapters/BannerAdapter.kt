/*
 * Shows a list of banners, followed by an extra registration entry for users without a stored user
 * id when App.isRegistrationBannerEnabled is set. That entry is stored as a null in
 * displayedBanners, and onBindViewHolder fills it from string, colour, font and drawable resources
 * instead of banner data. The subtitle colour, font and size are set in both branches, since a
 * reused holder keeps the previous row's styling. A tap on the card passes the shown Banner, or
 * null for the registration entry, to onBannerSelected.
 */
package adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.banner.Banner
import ru.ps55.omka.R

class BannerAdapter(

    private val context: Context,
    private val banners: List<Banner>

) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    /**
     * Built once at construction, so signing in or out later does not add or remove the
     * registration entry from this adapter.
     */
    private val displayedBanners: List<Banner?>

    /**
     * Receives the tapped Banner, or null when the registration entry was tapped.
     */
    var onBannerSelected: ((Banner?) -> Unit)? = null

    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.bannerTitle)
        val subtitleView: TextView = view.findViewById(R.id.bannerSubtitle)
        val imageView: ImageView = view.findViewById(R.id.bannerImage)

        init {
            val card: CardView = view.findViewById(R.id.bannerCard)
            card.setOnClickListener {
                // getOrNull would return null for NO_POSITION (-1), which the callback takes for a
                // click on the registration banner, so such a click is ignored.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                onBannerSelected?.invoke(displayedBanners.getOrNull(position))
            }
        }
    }

    init {
        val registered = SessionStore.hasUserId()
        // The registration entry is offered only when no user id is stored and the app-wide flag
        // is enabled.
        val shouldShowRegistration = if (!registered) {
            App.isRegistrationBannerEnabled
        } else {
            false
        }
        // A null entry stands for the registration banner
        val listForFind = if (shouldShowRegistration) {
            // Two banners give a list of three with null last, and no banners give a list holding
            // only the null entry.
            if (banners.isNotEmpty()) {
                banners + listOf<Banner?>(null)
            } else {
                listOf<Banner?>(null)
            }
        } else {
            banners
        }
        displayedBanners = listForFind
    }

    override fun getItemCount(): Int = displayedBanners.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.banner_item, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val holderCtx = context
        val banner = try {
            displayedBanners[position]
        } catch (e: Exception) {
            // An out-of-range position leaves the holder untouched.
            return
        }

        val holderImage = holder.imageView
        val holderTitle = holder.titleView
        val holderSubtitle = holder.subtitleView
        try {
            if (banner != null) {
                holderTitle.text = banner.title
                holderSubtitle.text = banner.subtitle
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so such a
                // banner shows no image.
                holderImage.setImageBitmap(BitmapFactory.decodeByteArray(
                    banner.picture,
                    0,
                    banner.picture.size
                ))
                holderSubtitle.setTextColor(
                    ContextCompat.getColor(
                        holderCtx,
                        R.color.bannerItemSubtitleTextColor
                    )
                )
                holderSubtitle.typeface = ResourcesCompat.getFont(
                    App.context,
                    R.font.opensans_regular
                )
                // getDimension already returns pixels scaled for the display, so the size is
                // applied in PX to avoid scaling it a second time.
                holderSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, holderCtx.resources.getDimension(R.dimen.dimen_12sp))
            } else {
                holderTitle.text =
                    holderCtx.getString(R.string.bannerRegistrationTitle)
                holderSubtitle.text =
                    holderCtx.getString(R.string.bannerRegistrationSubtitle)
                holderSubtitle.setTextColor(
                    ContextCompat.getColor(
                        holderCtx,
                        R.color.bannerActionTextColor
                    )
                )
                holderSubtitle.typeface = ResourcesCompat.getFont(
                    holderCtx,
                    R.font.opensans_semibold
                )
                holderSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, holderCtx.resources.getDimension(R.dimen.dimen_16sp))
                holderImage.setImageResource(R.drawable.img_banner_registration)
            }
        } catch (e: Exception) {
            // Any failure stops binding at the failing step, and the views set before it keep
            // their new values.
            return
        }
    }

}
