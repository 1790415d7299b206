/*
 * Bottom sheet that previews a virtual card to restore and sends the user to the card tab.
 * onCreateView binds the views, starts the restorable-card check and calls updateSelectedCard,
 * which reads cardProfile and cardColor to pick a background color or a decoded artwork image.
 * When a parse fails, the preview falls back to the default hex color or to the first palette
 * color.
 */
package app.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.util.AppHelpers
import androidx.cardview.widget.CardView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.coroutines.CoroutineUtils
import app.prefs.CryptoUtils2
import app.prefs.FeatureFlags
import app.prefs.Logging as Logger
import app.prefs.PriceFormatter
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardRestoreViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.ps55.omka.R
import java.util.regex.Pattern

class VirtualCardRestoreBottomSheet(theme:Int):HiltFragmentBase(theme, 12, 0) {

    lateinit var button:Button
    lateinit var firstRestoreDescriptionContainer:View
    lateinit var selectCardDescriptionContainer:View
    var selectedCard=""
    var cardProfile:CardProfile? =null
    var selectedColorIndex:Int?=null
    /**
     * Its artwork and default hex strings decide the preview in updateSelectedCard; when null,
     * only the ornament drawable is set.
     */
    var cardColor:CardColor?=null

    init {
        // lazy delegate for the activity-scoped shared view model; the result is not kept
        activityViewModels<SharedVirtualCardRestoreViewModel>()
    }

    /**
     * Resolved on the first getViewModel call from the activity scope, so it is shared with the
     * host activity; it must be read only after the fragment is attached.
     */
    private val viewModelLazy= activityViewModels<VirtualCardViewModel>()

    fun getViewModel():VirtualCardViewModel{
        return viewModelLazy.value
    }

    lateinit var cardLogoNumber:TextView

    /**
     * Must run after onCreateView has bound button, cardLogoNumber, cardName, card, cardOrnament
     * and cardLogo, since it writes to all of them.
     */
    fun updateSelectedCard(cardNumber:String){
        val colorIndex:Int? =0
        Logger.log("RestoreCard", "updateSelectedCard", false)
        selectedCard=cardNumber
        button.visibility=View.VISIBLE

        // groups the card number by three digits
        val pattern=Pattern.compile("...")
        val matcher=pattern.matcher(cardNumber)
        // Adds a space after each three-character match, so "123456789" becomes "123 456 789 " and
        // "12345" becomes "123 45".
        val output=matcher.replaceAll("$0 ")
        cardLogoNumber.text=output

        // A null profile or an empty name shows the generic virtual card title.
        if (cardProfile?.name.isNullOrEmpty())
            cardName.text=getString(R.string.appBarTitleVirtualCard)
        else
            cardName.text=cardProfile!!.name

        val colors=App.getContext().resources.getIntArray(R.array.virtual_card_colors)
        // With colorIndex at 0, the range test fails its > 0 part and colors[0] is used; it stays
        // unless the cardColor branch overrides it.
        card.setCardBackgroundColor(if (colorIndex != null && colorIndex > 0 && colorIndex < colors.size) colors[colorIndex] else colors[0])
        cardOrnament.setImageResource(R.drawable.img_card_ornament)
        cardLogo.visibility=View.VISIBLE

        cardColor?.let {
            try {
                val colorArtWork = it.artwork
                if (colorArtWork.isNullOrEmpty()){
                    card.setCardBackgroundColor(Color.parseColor("#"+cardColor!!.default))
                    cardOrnament.setImageResource(R.drawable.img_card_ornament)
                } else {
                    // Accepts exactly three or six hex digits, such as "fa0" or "ffaa00"; anything
                    // else is decoded as Base64 image data.
                    val hexColorPattern = Pattern.compile("^(?:[0-9a-fA-F]{3}){1,2}$")
                    val hexColorParser = hexColorPattern.matcher(colorArtWork)
                    if (hexColorParser.matches()){
                        card.setCardBackgroundColor(Color.parseColor("#"+cardColor!!.artwork))
                        cardOrnament.setImageResource(R.drawable.img_card_ornament)
                    } else{
                        // artwork holds an encoded image instead of a color
                        val imgBytes= CryptoUtils2.decodeBase64(cardColor!!.artwork!!)
                        if (imgBytes.isNotEmpty()){
                            try {
                                val cardImage= BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size)
                                val resizeCardImage=CoroutineUtils.roundCornersXY(cardImage, AppHelpers.dp(0), AppHelpers.dp(0))
                                cardOrnament.setImageDrawable(BitmapDrawable(App.getContext().resources, resizeCardImage))
                                // INVISIBLE hides the logo over the artwork image but keeps its
                                // layout space.
                                cardLogo.visibility=View.INVISIBLE
                            } catch (e: java.lang.Exception) {
                                card.setCardBackgroundColor(Color.parseColor("#"+cardColor!!.default))
                                cardOrnament.setImageResource(R.drawable.img_card_ornament)
                            }
                        } else{
                            card.setCardBackgroundColor(Color.parseColor("#"+cardColor!!.default))
                            cardOrnament.setImageResource(R.drawable.img_card_ornament)
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                // Any exception raised in this block, such as Color.parseColor rejecting a
                // malformed string, resets the background to the first palette color.
                val fallbackColors=App.getContext().resources.getIntArray(R.array.virtual_card_colors)
                card.setCardBackgroundColor(if (colorIndex != null && colorIndex > 0 && colorIndex < fallbackColors.size) fallbackColors[colorIndex] else fallbackColors[0])
                cardOrnament.setImageResource(R.drawable.img_card_ornament)
            }
        } ?: run {
            cardOrnament.setImageResource(R.drawable.img_card_ornament)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.log("RestoreCard", "onCreateView", false)
        super.onCreateView(inflater, container, savedInstanceState)
        val view=inflater.inflate(R.layout.virtual_card_restore_bottom_sheet, container, false)
        // Starts the restorable-card check on the shared view model before any views are bound.
        getViewModel().checkRestorableCards()
        button=view.findViewById(R.id.createCardButton)
        firstRestoreDescriptionContainer=view.findViewById(R.id.descriptionRestoreFirstReview)
        selectCardDescriptionContainer=view.findViewById(R.id.descriptionRestoreSelectCard)

        val text=view.findViewById<TextView>(R.id.subtitle)
        // String.format fills the description template with the restore price that PriceFormatter
        // formats from FeatureFlags.cardIssueRestore.
        val str = String.format(getString(R.string.virtualCardRestoreFirstDescription), PriceFormatter.formatPrice(requireActivity(), FeatureFlags.cardIssueRestore))
        text.text = str
        cardLogoNumber=view.findViewById(R.id.VCardSubtitle)
        val childManager = childFragmentManager
        // card, cardOrnament, cardLogo and cardName must be assigned before updateSelectedCard
        // below, or reading them throws UninitializedPropertyAccessException.
        card=view.findViewById(R.id.cardLogo)
        val cardLogoBody=view.findViewById<CardView>(R.id.cardLogoBody)
        cardOrnament=view.findViewById(R.id.cardOrnament)
        cardLogo=view.findViewById(R.id.VCardImage)
        cardName=view.findViewById(R.id.VCardTitle)

        getViewModel().cardsPresentFlag.observe(getViewLifecycleOwner(), Observer {
        })

        // Paints the preview from the current field values; with the defaults, the number text is
        // empty and the generic title shows.
        updateSelectedCard(selectedCard)
        selectCardDescriptionContainer.visibility = View.INVISIBLE
        firstRestoreDescriptionContainer.visibility = View.VISIBLE
        button.visibility = View.VISIBLE
        button.text = getString(R.string.virtualCardRestoreDialogButton)
        // Dismisses the sheet, then opens the card tab; the cast requires the host activity to be
        // a NewMainActivity and throws otherwise.
        button.setOnClickListener {
            this@VirtualCardRestoreBottomSheet.dismiss()
            NewMainActivity.openCardTab(null, null, requireActivity() as NewMainActivity, false)
        }

        Logger.log("RestoreCard", "return v", false)
        return view
    }

    companion object{
        @JvmField
        val TAG="VirtualCardRestoreBottomSheetDialogFragment"
    }
    /**
     * Bound in onCreateView and written by updateSelectedCard.
     */
    lateinit var cardName: TextView
    lateinit var cardOrnament: ImageView
    lateinit var card: CardView
    lateinit var cardLogo: ImageView
}
