/*
 * Bottom sheet that shows a virtual card's look, extend price and lifetime, and wires the create
 * button to a listener. onCreateView copies the card data from the activity-scoped shared model,
 * resets it and writes back only cardName. It then paints the card from the step color list, a hex
 * color or a Base64 bitmap, falling back at each failure. Price and lifetime texts come from
 * VirtualCardViewModel lookups by profile id. issueVirtualCard needs selectedSectorId and
 * pendingId set in the shared model beforehand; it shows the host's loading state, calls
 * extendCard and dismisses the sheet.
 */
package app.ui

import android.content.res.Resources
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
import androidx.activity.ActivityUtils
import androidx.cardview.widget.CardView
import androidx.fragment.app.createViewModelLazy
import app.coroutines.CoroutineUtils
import app.prefs.CryptoUtils2
import app.prefs.FeatureFlags
import app.prefs.PriceFormatter
import com.google.android.material.snackbar.a_2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.ps55.omka.R

class VirtualCardContinueBottomSheet(contentLayoutId: Int) :
    HiltFragmentBase(contentLayoutId, 10) {
    /**
     * Both view models come from the host activity's ViewModelStore, so they are the same
     * instances other fragments of that activity get. The shared model is how the card data
     * reaches this sheet.
     */
    val sharedModel: SharedVirtualCardIssueViewModel by createViewModelLazy(
        SharedVirtualCardIssueViewModel::class,
        { requireActivity().viewModelStore }, { requireActivity().defaultViewModelCreationExtras },
        { requireActivity().defaultViewModelProviderFactory },
    )

    val virtualCardModel: VirtualCardViewModel by createViewModelLazy(
        VirtualCardViewModel::class,
        { requireActivity().viewModelStore }, { requireActivity().defaultViewModelCreationExtras },
        { requireActivity().defaultViewModelProviderFactory },
    )

    /**
     * These lateinit views are assigned in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var button: Button
    lateinit var priceDescriptionContainer: View
    lateinit var paymethodDescriptionContainer: View
    lateinit var cardIssuePriceText: TextView
    lateinit var cardLifetimeText: TextView
    lateinit var bankCardPaymethod: CardView
    lateinit var sbpPaymethod: CardView
    lateinit var cardLogo: ImageView
    lateinit var cardLogoName: TextView
    lateinit var cardLogoNumber: TextView
    lateinit var cardLogoBg: CardView
    lateinit var cardOrnament: ImageView
    /**
     * Allows up to two fraction digits and always uses a dot separator, whatever the device
     * locale. For example, 1234.567 becomes "1234.57" and 12.0 becomes "12".
     */
    val priceFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base call's result is discarded; the sheet returns its own inflated layout instead.
        super.onCreateView(inflater, container, savedInstanceState)
        val contentView = inflater.inflate(R.layout.virtual_card_continue_bottom_sheet, container, false)

        button = contentView.findViewById(R.id.createCardButton)
        priceDescriptionContainer= contentView.findViewById(R.id.descriptionIssuePrice)

        paymethodDescriptionContainer= contentView.findViewById(R.id.descriptionIssuePaymethod)
        cardIssuePriceText = contentView.findViewById(R.id.subtitlePrice)
        cardLifetimeText = contentView.findViewById(R.id.lifetimePrice)
        bankCardPaymethod = contentView.findViewById(R.id.bankCardButton)
        sbpPaymethod = contentView.findViewById(R.id.sbpButton)

        // Each pay method card is shown only while its own feature flag is on, so either, both or
        // neither may appear.
        if(FeatureFlags.isCardIssuePurchase0()){
            bankCardPaymethod.visibility = View.VISIBLE
        }
        else {
            bankCardPaymethod.visibility = View.GONE
        }

        if(FeatureFlags.isCardIssuePurchase1()){
            sbpPaymethod.visibility = View.VISIBLE
        }
        else{
            sbpPaymethod.visibility = View.GONE
        }

        // The values are copied to locals before reset(), so everything below uses them whatever
        // reset changes. Note the crossover: the local cardName holds the model's cardDescription,
        // and cardLogoDesc holds the model's cardName.
        val cardName = sharedModel.cardDescription
        val cardLogoDesc = sharedModel.cardName
        val cardStep = sharedModel.issueStep

        val cardProfile = sharedModel.cardProfile
        val cardColor = sharedModel.cardColor

        sharedModel.reset()

        // Only cardName (the card's number) is put back; issueVirtualCard later reads it from the
        // shared model. The button's listener sets selectedSectorId and pendingId (paymethod and
        // extend price) before it.
        sharedModel.cardName = cardName    // оставляем пакед номер

        cardLogoNumber = contentView.findViewById(R.id.VCardSubtitle)
        cardLogoName = contentView.findViewById(R.id.VCardTitle)
        cardLogoBg = contentView.findViewById(R.id.cardLogo)
        cardOrnament = contentView.findViewById(R.id.cardOrnament)
        cardLogo = contentView.findViewById(R.id.VCardImage)

        // сначала красим по шагу
        val virtualCardColorList = App.getContext().resources.getIntArray(R.array.virtual_card_colors)

        // Steps 1 to size-1 pick their own color; a null, zero, negative or too-large step uses
        // index 0. With 5 colors, step 3 gives index 3 and step 5 gives index 0. This color stays
        // unless a branch below replaces it.
        if ((cardStep != null) && (cardStep > 0) && (cardStep < virtualCardColorList.size))
            cardLogoBg.setCardBackgroundColor(virtualCardColorList[cardStep as Int])
        else
            cardLogoBg.setCardBackgroundColor(virtualCardColorList[0])

        // Without cardColor, the step color and the layout's ornament stay as they are.
        if (cardColor != null) {
            try {
                // Null or empty artwork means only the default color is applied.
                if (cardColor.artwork.isNullOrEmpty()) {
                    cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + cardColor.default))
                } else {
                    // Exactly three or six hex digits count as a color: "f0a" and "ff00aa" match,
                    // while "ff00a" falls through to the Base64 path.
                    val pattern = Pattern.compile("^(?:[0-9a-fA-F]{3}){1,2}$")

                    if (pattern.matcher(cardColor.artwork).matches()) {
                        cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + cardColor.artwork))
                    } else {


                        // Any other artwork is read as Base64 image data; if decoding yields no
                        // bytes, only the default color is applied.
                        val bytes = CryptoUtils2.decodeBase64(cardColor.artwork!!)
                        if (!bytes.isEmpty()) {
                            try {
                                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                // совмещаем наложение и окрашивание
                                val resources: Resources = App.getContext().getResources()

                                // The decoded bitmap is used as the ornament, and the logo
                                // image is hidden so it does not cover it.
                                val bitmapColor =
                                    CoroutineUtils.roundCornersXY(bmp, ActivityUtils.dpToPx(0), ActivityUtils.dpToPx(0))
                                cardOrnament.setImageDrawable(BitmapDrawable(resources, bitmapColor))
                                cardLogo.visibility = View.INVISIBLE
                            } catch (t: Exception) {
                                // If decoding or drawing the bitmap throws, the default color and
                                // the stock ornament are set instead.
                                cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + cardColor.default))
                                cardOrnament.setImageResource(R.drawable.img_card_ornament)
                            }
                        } else {
                            cardLogoBg.setCardBackgroundColor(Color.parseColor("#" + cardColor.default))
                        }
                    }

                }
            } catch (x: Exception) {
                // fallback на шаг

                val virtualCardColorList = App.getContext().resources.getIntArray(R.array.virtual_card_colors)

                // Any exception above, for example Color.parseColor rejecting a malformed default
                // value, repaints with the same step rule and resets the ornament to the stock
                // image.
                if ((cardStep != null) && (cardStep > 0) && (cardStep < virtualCardColorList.size))
                    cardLogoBg.setCardBackgroundColor(virtualCardColorList[cardStep as Int])
                else
                    cardLogoBg.setCardBackgroundColor(virtualCardColorList[0])

                cardOrnament.setImageResource(R.drawable.img_card_ornament)
            }
        }

        // The title prefers cardLogoDesc. If that is empty, the profile name is used only when it
        // is non-empty; otherwise the layout's own text remains.
        if (!cardLogoDesc.isEmpty()) {
            cardLogoName.text = cardLogoDesc
        } else {
            if ((cardProfile?.name?.isNotEmpty()) == true)
                cardLogoName.text = cardProfile?.name
        }

        // A space is added after each run of three characters. For example, "123456789" becomes
        // "123 456 789 " and "12345" becomes "123 45".
        val pattern = Pattern.compile("...")
        cardLogoNumber.text = pattern.matcher(cardName).replaceAll("$0 ")


        // The price block is shown and the pay method block is hidden. INVISIBLE keeps its space
        // in the layout.
        priceDescriptionContainer.visibility = View.VISIBLE
        paymethodDescriptionContainer.visibility = View.INVISIBLE
        button.visibility = View.VISIBLE
        button.text = getString(R.string.virtualCardExtendDialogButton)
        // The listener gets this sheet and the captured cardProfile, which may be null.
        button.setOnClickListener(a_2(23, this, cardProfile))

        // A null profile is looked up as id 0. Only a positive extend price is formatted into the
        // first text; zero or a negative price shows the second text. The price is fetched once
        // for the test and again for formatting.
        cardIssuePriceText.text = if(virtualCardModel.getExtendPrice(cardProfile?.id ?: 0) > 0)  {
            getString(R.string.virtualCardExtendPriceText1).format( PriceFormatter.formatPrice(requireActivity(), virtualCardModel.getExtendPrice(cardProfile?.id ?: 0 )) )
        } else {
            getString(R.string.virtualCardExtendPriceText2)
        }

        // A cached period of 0 selects the second lifetime text; any other value is formatted into
        // the first.
        cardLifetimeText.text =  if(virtualCardModel.getCachedProfilePeriod(cardProfile?.id ?: 0) == 0){
            getString(R.string.virtualCardExtendLifetimeText2)
        } else {
            getString(R.string.virtualCardExtendLifetimeText1).format((PriceFormatter.formatPeriod(requireActivity(), virtualCardModel.getCachedProfilePeriod(cardProfile?.id ?: 0)) ))
        }

        return contentView
    }



    fun issueVirtualCard() {

        // The host activity must match App.isFastPayActive: FastPayActivity when it is true,
        // NewMainActivity otherwise. Any other host makes the cast throw ClassCastException.
        if(App.isFastPayActive) {
            (requireActivity() as FastPayActivity).showLoading(false)

        }
        else{
            (requireActivity() as NewMainActivity).loadingStart()
        }
        // selectedSectorId and pendingId must be non-null here, since !! throws on null. cardName
        // is the value onCreateView wrote back. The sheet is dismissed once extendCard returns.
        virtualCardModel.extendCard(sharedModel.cardName, sharedModel.selectedSectorId!!, sharedModel.pendingId!!)
        dismiss()
    }

    companion object {
        const val TAG = "VirtualCardContinueBottomSheetDialogFragment"
    }
}
