/*
 * Builds a bottom sheet where the user pages through virtual card profiles and starts issuing the
 * chosen one. onCreateView inflates the layout and shows the payment buttons according to feature
 * flags. It then resets the shared issue view model and feeds the profiles list from the
 * activity-scoped VirtualCardViewModel into a ViewPager2 with a dot tab strip. Each page selection
 * updates selectProfile and rewrites the price-and-lifetime line, and the same text is set once
 * for the first profile before any selection. issueCard later combines selectProfile with the
 * sector and pending ids held in the shared view model, so those must already be set when it runs.
 */
package app.ui

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.util.AppHelpers
import androidx.cardview.widget.CardView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import app.prefs.FeatureFlags
import app.prefs.PriceFormatter
import adapters.CardIssueAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ru.ps55.omka.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardProfile

class VirtualCardFirstBannerBottomSheet(layoutId: Int) : HiltFragmentBase(layoutId, 11, 0) {

    companion object {
        const val TAG = "VirtualCardFirstBannerBottomSheetDialogFragment"
    }

    /**
     * Both view models come from activityViewModels, so their state is shared with other fragments
     * of the same activity and outlives this sheet.
     */
    val sharedViewModel: SharedVirtualCardIssueViewModel by activityViewModels()

    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()

    lateinit var bankCardPaymethod: androidx.cardview.widget.CardView
    lateinit var sbpPaymethod: androidx.cardview.widget.CardView

    private lateinit var issueCardDescription: TextView
    private lateinit var cardIssuePriceText: TextView
    lateinit var paymethodDescriptionContainer: View
    lateinit var firstIssueDescriptionContainer: View

    lateinit var button: Button

    lateinit var virtualCardAdapter: CardIssueAdapter
    private lateinit var cardScroller: ViewPager2
    lateinit var tabLayout: TabLayout
    lateinit var cardSelectTitle: TextView

    /**
     * Cleared after the first onPageSelected call, so haptic feedback plays only on later page
     * changes.
     */
    private var isFirstPageSelection = true

    private lateinit var compositePageTransformer: CompositePageTransformer
    val decimalFormat = DecimalFormat("#.##",
        DecimalFormatSymbols(Locale.US)
    )
    /**
     * Starts as the first profile and is replaced only when visibleCards yields a profile for the
     * selected position; issueCard sends its id.
     */
    lateinit var selectProfile: CardProfile


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.virtual_card_first_bottom_sheet, container, false)

        button = view.findViewById(R.id.createCardButton)
        firstIssueDescriptionContainer = view.findViewById(R.id.descriptionFirstReview)
        paymethodDescriptionContainer = view.findViewById(R.id.descriptionIssuePaymethod)
        // profilesList.value must be non-null and non-empty here, because the !! throws on null
        // and first() throws on an empty list.
        selectProfile = virtualCardViewModel.profilesList.value!!.first() //для выбранной карты


        cardIssuePriceText = view.findViewById(R.id.subtitlePrice)
        issueCardDescription = view.findViewById(R.id.subtitle)
        bankCardPaymethod = view.findViewById(R.id.bankCardButton)
        sbpPaymethod = view.findViewById(R.id.sbpButton)

        // Each payment button follows its own flag, so both, one or neither can be visible.
        if (FeatureFlags.isCardIssuePurchase0())
            bankCardPaymethod.visibility = View.VISIBLE
        else
            bankCardPaymethod.visibility = View.GONE

        if (FeatureFlags.isCardIssuePurchase1())
            sbpPaymethod.visibility = View.VISIBLE
        else
            sbpPaymethod.visibility = View.GONE


        // Runs every time the view is created, before the pager and listeners are set up.
        sharedViewModel.reset()

        virtualCardAdapter =
            CardIssueAdapter(requireContext(), virtualCardViewModel.profilesList.value!!)

        // Подписка на обновления цветов
        virtualCardViewModel.updateAvailableProfilesColors()

        virtualCardViewModel.cardColorsById.observe(viewLifecycleOwner) { map ->
        }

        tabLayout = view.findViewById(R.id.cardsDots)

        cardSelectTitle = view.findViewById(R.id.cardSelectTitle)

        cardScroller = view.findViewById(R.id.cardsScroller)

        // With clipping off and up to three pages kept on each side, neighbouring cards stay laid
        // out and can be drawn outside the pager's padding.
        cardScroller.clipToPadding = false
        cardScroller.clipChildren = false
        cardScroller.offscreenPageLimit = 3


        compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(ScalePageTransformer(2))
        cardScroller.setPageTransformer(compositePageTransformer)

        cardScroller.adapter = virtualCardAdapter
        cardScroller.isUserInputEnabled = true

        // The mediator makes one tab per adapter item, which serves as a dot indicator; the empty
        // lambda leaves the tabs without text.
        TabLayoutMediator(tabLayout, cardScroller) { tab, position -> }.attach()


        try {
            // ViewPager2 keeps its RecyclerView as child 0; if the cast fails it yields null and
            // nothing changes, and any exception only leaves the default overscroll effect.
            val recyclerView = cardScroller.getChildAt(0) as? RecyclerView
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
        } catch (e: Exception) {
            //ничего не делаем
        }


        // Two or more profiles put the description 10 dp down; a single profile gets 35 dp.
        if (virtualCardViewModel.profilesList.value!!.size > 1) {
            issueCardDescription.setPadding(0, AppHelpers.dp(10), 0, 0)
        } else {
            issueCardDescription.setPadding(0, AppHelpers.dp(35), 0, 0)
        }


        // Recomputes the dot and title visibility from itemCount each time the adapter reports
        // completion: one item hides both, two or more show both.
        virtualCardAdapter.onCompleted = {
            cardScroller.post(Runnable { })

            if (virtualCardAdapter.itemCount > 1) tabLayout.visibility = View.VISIBLE
            else tabLayout.visibility = View.GONE

            if (virtualCardAdapter.itemCount > 1) cardSelectTitle.visibility = View.VISIBLE
            else cardSelectTitle.visibility = View.GONE

        }

        cardScroller.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

            }

            override fun onPageSelected(position: Int) {
                try {   //отображает информацию о цене и длительности сеанса карты

                    // An out-of-range position gives null, and selectProfile then keeps its
                    // previous value, so the text still describes the last valid profile.
                    val selectedProfile: CardProfile? =
                        try { virtualCardAdapter.visibleCards[position] }
                        catch (e: Exception) { //запасной выход, если индекс выбран некорректно, и выбранный профиль будет null
                            null
                        }

                    if (selectedProfile != null)
                        this@VirtualCardFirstBannerBottomSheet.selectProfile = selectedProfile
                    // A price above 0 is formatted into the first template; 0 or less uses the
                    // second. For example, price 0 with period 0 gives the price text 2, a space,
                    // and the lifetime text 2.
                    val title = if (virtualCardViewModel.getIssuePrice(this@VirtualCardFirstBannerBottomSheet.selectProfile.id) > 0)
                        getString(R.string.virtualCardIssuePriceText1).format(
                            PriceFormatter.formatPrice(
                                requireActivity(),
                                virtualCardViewModel.getIssuePrice(this@VirtualCardFirstBannerBottomSheet.selectProfile.id)))
                    else getString(R.string.virtualCardIssuePriceText2)


                    val period =
                        if (virtualCardViewModel.getProfilePeriod(this@VirtualCardFirstBannerBottomSheet.selectProfile.id) == 0) getString(R.string.virtualCardIssueLifetimeText2)
                        else getString(R.string.virtualCardIssueLifetimeText1).format(
                            PriceFormatter.formatPeriod(requireActivity(), virtualCardViewModel.getProfilePeriod(this@VirtualCardFirstBannerBottomSheet.selectProfile.id))
                        )

                    cardIssuePriceText.text = "$title $period"

                } catch (e: Exception) { }
                super.onPageSelected(position)
                // Haptic feedback is requested with FLAG_IGNORE_GLOBAL_SETTING, so it does not
                // depend on the system-wide haptic setting.
                try {
                    if (!isFirstPageSelection) {
                        cardScroller.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                    }
                } catch (e: Exception) { }
                isFirstPageSelection = false
            }
        })



        // Applies the same more-than-one rule right away, independent of when onCompleted fires.
        tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
        cardSelectTitle.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE


        // INVISIBLE keeps the payment description's space in the layout, unlike GONE.
        paymethodDescriptionContainer.visibility = View.INVISIBLE
        firstIssueDescriptionContainer.visibility = View.VISIBLE
        button.visibility = View.VISIBLE
        button.text = getString(R.string.virtualCardIssueButton)

        // Uses the same composition as onPageSelected, but for the initial selectProfile, so a
        // price line is shown before any page change.
        cardIssuePriceText.text = ((if (virtualCardViewModel.getIssuePrice(selectProfile.id) > 0)
            getString(R.string.virtualCardIssuePriceText1).format(
                PriceFormatter.formatPrice(requireActivity(), virtualCardViewModel.getIssuePrice(selectProfile.id)))
        else getString(R.string.virtualCardIssuePriceText2)) + " " +
                if (virtualCardViewModel.getProfilePeriod(selectProfile.id) == 0) getString(R.string.virtualCardIssueLifetimeText2) //Бессрочная
                else getString(R.string.virtualCardIssueLifetimeText1).format(
                    PriceFormatter.formatPeriod(requireActivity(), virtualCardViewModel.getProfilePeriod(selectProfile.id))))

        button.setOnClickListener(PaymentMethodClickListener(this, 0))

        return view
    }

    /**
     * Shows the activity's loading state, asks the view model to issue a card for the stored
     * sector and pending ids and the selected profile, then dismisses the sheet. The host must be
     * a NewMainActivity or the cast throws. If either id is null, the !! throws after loadingStart
     * has already run, so no issue request is made.
     */
    fun issueCard() {
        (requireActivity() as NewMainActivity).loadingStart()


        virtualCardViewModel.issueCard(
            sharedViewModel.selectedSectorId!!, sharedViewModel.pendingId!!, selectProfile.id)
        dismiss()
    }


}
