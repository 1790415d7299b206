/*
 * Shows a transport card's balance screen: one ViewPager2 page per card sector, and, when there is
 * more than one sector, a row of sector icons with a sliding indicator line, plus the card body
 * colour, name, number and favourite star. Most state lives in activity-scoped view models, and
 * every navigation call goes either to FastPayActivity or to the parent TransportCardFragment,
 * depending on App.isFastPayActive. onCreateView builds the sector list, wires the observers and
 * adapter callbacks, then moves to the first sector with pending operation info so its dialog is
 * handled once. onResult runs when an operation dialog closes and can post delayed follow-up
 * actions.
 */
package app.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.viewpager2.widget.ViewPager2
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.ui2.checkHistoryAvailable
import app.ui2.goToOperationInfoFragment
import app.ui2.TransportCardFragment
import app.ui2.updateTripsList
import app.util.AppHelpers
import androidx.core.content.ContextCompat
import adapters.BalanceAdapter
import adapters.SectorIconClickListener
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.ps55.omka.R
import java.util.regex.Pattern

class CardBalanceFragment(private val sectorId: Int? = null) : InjectedFragmentA(),
    ValueCallback2 {
    /**
     * The result is a sector key. A missing map entry passes the check just like true does, and
     * within this class the map is only ever set to false, so this body runs at most once per
     * sector for the life of this fragment instance. The follow-up only happens when the sector's
     * stored operation has status 1, the check result has sync 1 and an active operation, and the
     * two operation ids differ. The checkResults entry must exist once the status is 1, because it
     * is dereferenced with !!.
     */
    override fun onResult(result: Int) {
        Logging.log("OP_DIALOG", "DISMISS", false)
        if (dialogShowing[result] != false) {
            dialogShowing[result] = false
            if (sharedViewModel.sectorInfos[result]?.operationStatus == 1 && sharedViewModel.checkResults[result]!!.options?.sync == 1 && sharedViewModel.checkResults[result]!!.options?.activeOperation != null && sharedViewModel.sectorInfos[result]?.operationId != sharedViewModel.checkResults[result]!!.options?.activeOperation!!.id) {
                // Two runnables go onto the main looper for the same sector: one after 200 ms,
                // built with an extra argument 0, and one after 15000 ms.
                Handler(Looper.getMainLooper()).postDelayed(
                    DialogActionRunnable(
                        result,
                        0,
                        this
                    ), 200
                )
                Handler(Looper.getMainLooper()).postDelayed(
                    DialogActionRunnable(result,  this), 15000
                )
            }
        }
    }



    /**
     * Assigned from childFragmentManager in onCreateView. showCompleteOperation reads it inside
     * its try block, so a call before the view exists is swallowed rather than crashing.
     */
    private lateinit var mFragmentManager: FragmentManager

    private lateinit var cardNumber: TextView
    private lateinit var favoriteFlag: ImageView

    lateinit var balancePager: ViewPager2
    lateinit var favoriteCardsSheet: FavoriteCardsBottomSheet
    lateinit var sectorIconsStack: LinearLayout
    lateinit var sectorScroller: FrameLayout
    private lateinit var sectorScrollerBackground: FrameLayout
    /**
     * Only updated by onPageSelected, which is registered only when there is more than one sector,
     * so with a single sector it stays DEFAULT_INDEX.
     */
    var currentPage = DEFAULT_INDEX

    var completeOperationSheet: CompleteOperationBottomSheetDialogFragment? = null
    private val dialogShowing = HashMap<Int, Boolean>()
    /**
     * Sectors whose operation dialog update was already requested. The list is never cleared, so
     * each sector is requested at most once per fragment instance, even across view recreation.
     */
    private val shownSectors = ArrayList<Int>()

    private lateinit var cardBody: CardView
    private lateinit var cardName: TextView

    var tripsItem: MenuItem? = null
    var historyItem: MenuItem? = null

    /**
     * Filled in FeatureFlags.getCardSectors() order. It is handed to the adapter by reference, and
     * its indices match both the pager positions and the child order of sectorIconsStack.
     */
    val sectorResults = ArrayList<CardCheckResult>()
    lateinit var bottomGround: View

    private val balanceViewModel: CardBalanceFragmentViewModel by viewModels()

    val sharedViewModel: SharedCardInfoViewModel by activityViewModels()

    val favoritesViewModel: FavoriteCardsViewModel by activityViewModels()

    private val virtualCardViewModel: VirtualCardViewModel by activityViewModels()

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * A non-null argument opens the operation info screen for that value, and null returns to the
     * balance screen. On the TransportCardFragment path the call is launched in a coroutine on
     * AppHelpers.scope of the parent.
     */
    fun selectCard(integer: Int?) {
        if (App.isFastPayActive) {
            if (integer != null)
                (activity as FastPayActivity).openOperation(integer, null)
            else
                (activity as FastPayActivity).goToCardBalanceFragment(false)
        } else {
            if (integer != null) {
                val fragment = requireParentFragment() as TransportCardFragment
                AppHelpers.scope(fragment).launch { fragment.goToOperationInfoFragment(integer, null) }
            } else
                (requireParentFragment() as TransportCardFragment).goToCardBalanceFragment(false)
        }
    }

    /**
     * Reports the loading flag of whichever host is active.
     */
    fun isOperationActive(): Boolean {
        return if (App.isFastPayActive) {
            (activity as FastPayActivity).loading
        } else {
            (requireParentFragment() as TransportCardFragment).loading
        }
    }

    /**
     * Ends the loading state on the active host. updateCardView calls this at its end, so every
     * card refresh also clears loading.
     */
    fun cancelOperation() {
        if (App.isFastPayActive) {
            (activity as FastPayActivity).hideLoading()
        } else {
            (requireParentFragment() as TransportCardFragment).handleLoadingEnd()
        }
    }

    /**
     * Dismisses a visible sheet first, so only one completion sheet is shown at a time. Any
     * exception while building or showing the new sheet is swallowed, for example show() throwing
     * once the fragment manager has saved its state.
     */
    fun showCompleteOperation(sector: Int, out:Int, id: Int?, reason: Int?) {
        Logging.log("BALANCE_DIALOG", "SHOW", false)
        if (completeOperationSheet != null && completeOperationSheet!!.isVisible) {
            completeOperationSheet!!.dismiss()
        }
        try {
            val onHide = sharedViewModel.isLinked
            completeOperationSheet = CompleteOperationBottomSheetDialogFragment(sector, id, reason, out, this)
            completeOperationSheet!!.show(
                mFragmentManager,
                "CompleteOperationBottomSheetDialogFragment"
            )
        } catch (e: Exception) {

        }
    }

    /**
     * Attached cards take their colour from the virtual card caches. Other cards use a palette
     * index and get a favourite star. Both paths end by refreshing the name and cancelling the
     * loading state.
     */
    fun updateCardView() {
        if (sharedViewModel.isAttached) {
            var color: String? = null
            try {
                val colors = virtualCardViewModel.cardColorsCache.value
                if (colors != null) {
                    // The lookup chain is card number to status by virtual id, then profile, then
                    // color.id, then the colour cache entry's default. Any null link leaves color
                    // null, and any exception is swallowed, which also leads to the palette
                    // fallback.
                    val id = virtualCardViewModel.cardProfilesById.value?.let {
                        virtualCardViewModel.cardNumbersToStatus.value?.get(
                            sharedViewModel.getVirtualId()
                        )
                            ?.let { it1 -> it[it1] }
                    }?.color?.id
                    color = (if (id != null) colors[id] else null)?.default
                }
            } catch (e: Exception) {

            }
            // The palette index must be in 1..size-1. Index 0, null and out-of-range values all
            // use colors[0]. With 5 colours, cardColor 3 gives colors[3] and cardColor 7 gives
            // colors[0].
            if (color == null) {
                val position = sharedViewModel.cardColor
                val colors = App.context.resources.getIntArray(R.array.virtual_card_colors)
                cardBody.setCardBackgroundColor(
                    if (position != null && position > 0 && position < colors.size)
                        colors[position] else colors[0]
                )
            } else {
                // The cached value is prefixed with '#', so it must be six or eight hex digits
                // without its own '#'. This parse sits outside the try block.
                cardBody.setCardBackgroundColor(Color.parseColor("#${color}"))
            }
            cardName.text = sharedViewModel.cardName
            if (cardName.text.isNullOrEmpty()) cardName.visibility = View.GONE else cardName.visibility = View.VISIBLE
        } else {
            // The star listener action code depends on the current favourite state: 2 when not a
            // favourite and 3 when it is one.
            if (!sharedViewModel.isFavorite) {
                favoriteFlag.setOnClickListener(
                    CardInfoClickListener(
                        2,
                        this
                    )
                )
            } else {
                favoriteFlag.setOnClickListener(
                    CardInfoClickListener(
                        3,
                        this
                    )
                )
            }

            val position = sharedViewModel.cardColor
            val colors = App.context.resources.getIntArray(R.array.favorite_colors)
            cardBody.setCardBackgroundColor(
                if (position != null && position > 0 && position < colors.size)
                    colors[position] else colors[0]
            )

            cardName.text = sharedViewModel.cardName
            favoriteFlag.setImageDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    if (sharedViewModel.isFavorite) R.drawable.ic_star else R.drawable.ic_star_inactive
                )
            )
            if (cardName.text.isNullOrEmpty()) cardName.visibility = View.GONE else cardName.visibility = View.VISIBLE

            // The star shows only when the favourites feature is on and the list still has space
            // or this card is already a favourite. INVISIBLE keeps its layout slot. On an
            // exception the previous visibility stays.
            try {
                favoriteFlag.visibility =
                    if (FeatureFlags.isFavoriteListEnabled() && (FeatureFlags.hasFavoriteSpace(
                            favoritesViewModel.cards.value ?: listOf<Any>()
                        ) || sharedViewModel.isFavorite)
                    ) View.VISIBLE else View.INVISIBLE
            } catch (e: Exception) {

            }
        }
        // Runs on both branches, so every card refresh ends the host's loading state.
        cancelOperation()
    }

    /**
     * The history icon is tied to sharedViewModel.loading rather than to history data, and the
     * trips icon shows only when the trips list is non-empty. Each icon's action view gets its own
     * listener code, 0 and 1.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            inflater.inflate(R.menu.history_menu, menu)
            historyItem = menu.findItem(R.id.historyIconMenu)
            historyItem?.actionView?.setOnClickListener(CardInfoClickListener(0, this))
            tripsItem = menu.findItem(R.id.tripsIconMenu)
            tripsItem?.actionView?.setOnClickListener(CardInfoClickListener(1, this))

            historyItem?.isVisible = sharedViewModel.loading.value ?: false
            tripsItem?.isVisible = !(sharedViewModel.trips.value.isNullOrEmpty())
        } catch (e: Exception) {

        }
    }

    /**
     * The up button target is checked in a fixed order: fast pay first, then attached, then
     * linked, else card number entry. The super result is returned whatever the branch.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val res = super.onOptionsItemSelected(item)

        when (item.itemId) {
            android.R.id.home -> {
                if (App.isFastPayActive) {
                    (activity as FastPayActivity).goToVirtualCard()
                } else if (sharedViewModel.isAttached) {
                    (requireParentFragment() as TransportCardFragment).navigate()
                } else if (sharedViewModel.isLinked) {
                    (requireParentFragment() as TransportCardFragment).goToScanFlow(null, false)
                } else {
                    (requireParentFragment() as TransportCardFragment).goToCardNumberFragment(false)
                }
            }
        }

        return res
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_card_balance, container, false)
        mFragmentManager = childFragmentManager
        // Requires the host activity to be a BaseActivity for rootViewHeight.
        favoriteCardsSheet = FavoriteCardsBottomSheet(childFragmentManager, (activity as BaseActivity).rootViewHeight, favoritesViewModel, requireContext())

        // Launched on the view model's scope, so these loads are not cancelled when this view is
        // destroyed.
        sharedViewModel.viewModelScope.launch { sharedViewModel.updateTripsList() }
        sharedViewModel.viewModelScope.launch { sharedViewModel.checkHistoryAvailable() }
        sharedViewModel.trips.observe(
            viewLifecycleOwner,
            CardInfoObserver3(0,
                this
            )
        )
        sharedViewModel.loading.observe(
            viewLifecycleOwner,
            CardInfoObserver3(1,
                this
            )
        )

        balancePager = view.findViewById(R.id.balancePager)
        sectorScroller = view.findViewById(R.id.scrollerLine)
        sectorScrollerBackground = view.findViewById(R.id.scroller)
        sectorIconsStack = view.findViewById(R.id.iconsStack)
        bottomGround = view.findViewById(R.id.bottomGround)

        // Cleared because a recreated view reuses the same fragment instance and list. Sectors
        // without a check result are skipped, so positions need not equal sector numbers: with
        // sectors [1, 2, 3] and results only for 1 and 3, page 1 is sector 3.
        sectorResults.clear()
        FeatureFlags.getCardSectors()
            .forEach {
                sharedViewModel.checkResults[it.sector]?.let { it1 -> sectorResults.add(it1) }
            }

        balanceViewModel.balanceStatus.observe(
            viewLifecycleOwner,
            CardInfoObserver3(2,
                this
            )
        )

        // Only attached cards pass the virtual card expiry data, which defaults to NO_LIMIT and an
        // empty date. Other cards always get NO_LIMIT and "".
        val adapter = if (sharedViewModel.isAttached) BalanceAdapter(requireContext(),
            sectorResults,
            sharedViewModel.sectorInfos,
            sharedViewModel.isLinked,
            sharedViewModel.isLoading,
            sharedViewModel.sectorFlags, true,
            virtualCardViewModel.getExpDateStatus(sharedViewModel.getVirtualId()) ?: VirtualCardExpDateStatus.NO_LIMIT,
            virtualCardViewModel.getExpDate(sharedViewModel.getVirtualId()) ?: "") else BalanceAdapter(
            requireContext(),
            sectorResults,
            sharedViewModel.sectorInfos,
            sharedViewModel.isLinked,
            sharedViewModel.isLoading,
            sharedViewModel.sectorFlags,
            false,
            VirtualCardExpDateStatus.NO_LIMIT,
            ""
        )
        // Clears the per-sector operation infos and takes the first available operation of type 0.
        // The check result, its options and its operation list must all exist, and first throws if
        // no operation has type 0.
        adapter.onAddClick = onClick@{ cardId ->
            sharedViewModel.sectorInfos = HashMap<Int, SectorOperationInfo>()
            sharedViewModel.lastCardId = cardId
            sharedViewModel.operationItem = sharedViewModel.checkResults[cardId]!!.options!!.availableOperations!!.first { x -> x.type == 0 }

            // A fixed amount skips the amount input
            if (sharedViewModel.operationItem!!.min == sharedViewModel.operationItem!!.max) {
                // When min equals max, that value is stored in sharedViewModel.sectorId and the
                // amount screen is skipped. For example min = max = 100 stores 100 and goes
                // straight to payment selection, while min 50 and max 500 opens the amount screen.
                sharedViewModel.sectorId = sharedViewModel.operationItem!!.min
                if (App.isFastPayActive) {
                    (activity as FastPayActivity).goToSelectPaymentFragment(false)
                } else {
                    (requireParentFragment() as TransportCardFragment).goToSelectPaymentFragment(false)
                }
            } else {
                if (App.isFastPayActive) {
                    (activity as FastPayActivity).goToAmountFragment(false)
                } else {
                    (requireParentFragment() as TransportCardFragment).goToAmountFragment(false)
                }
            }
        }
        // Clears the operation infos and remembers the card id before opening the rate change
        // screen.
        adapter.onPayClick = onClick@{ cardId ->
            sharedViewModel.sectorInfos = HashMap<Int, SectorOperationInfo>()
            sharedViewModel.lastCardId = cardId
            if (App.isFastPayActive) {
                (activity as FastPayActivity).goToChangeRateFragment(false)
            } else {
                (requireParentFragment() as TransportCardFragment).goToChangeRateFragment(false)
            }
        }
        balancePager.adapter = adapter

        // The icon row, indicator line and its background only appear with two or more sectors.
        if (sectorResults.size > 1) {
            sectorIconsStack.visibility = View.VISIBLE
            sectorScroller.visibility = View.VISIBLE
            sectorScrollerBackground.visibility = View.VISIBLE

            sectorResults.forEachIndexed { idx, item ->
                val icon = ImageView(requireContext())
                try {
                    // getIdentifier returns 0 for a missing drawable, and the thrown exception
                    // routes that case to the default sector icon.
                    val res = resources.getIdentifier(
                        "ic_sector_${item.state.sector}",
                        "drawable",
                        requireContext().packageName
                    )
                    if (res != 0)
                        icon.setImageResource(res)
                    else throw Exception()
                } catch (e: Exception) {
                    icon.setImageResource(R.drawable.ic_sector_def)
                }
                icon.adjustViewBounds = true
                // Inserting at idx keeps the child index equal to the pager position, which
                // onPageSelected relies on when it sets alpha.
                sectorIconsStack.addView(icon, idx)
                val lp = icon.layoutParams as LinearLayout.LayoutParams
                lp.weight = 1.0f
                // With adjustViewBounds set, the 40 dp cap keeps each icon's aspect ratio while
                // the weight of 1 shares the row width equally.
                icon.maxHeight = AppHelpers.dp(40)
                icon.layoutParams = lp
                icon.setOnClickListener(
                    SectorIconClickListener(
                        idx,
                        4,
                        this
                    )
                )
            }

            try {
                // Posted so the runnables run after the views have been laid out and measured.
                sectorScroller.post(LayoutRunnable(0,  this))
            } catch (e: Exception) {

            }
            balancePager.post(LayoutRunnable(1,  this))

            balancePager.registerOnPageChangeCallback(
                object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // Moves the scroller line along with the pager
                        val lp = sectorScroller.layoutParams as ConstraintLayout.LayoutParams
                        // The margin tracks the fractional page. With a measured width of 120 px,
                        // position 1 and offset 0.25, the margin is 120 + 30 = 150 px.
                        lp.leftMargin = (sectorScroller.measuredWidth * position + sectorScroller.measuredWidth * positionOffset).toInt()
                        sectorScroller.requestLayout()
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    }

                    override fun onPageSelected(position: Int) {
                        try {
                            currentPage = position

                            // The selected sector's icon is fully opaque, and the others are
                            // dimmed to half.
                            sectorResults.forEachIndexed { idx, _ ->
                                sectorIconsStack.getChildAt(idx).alpha = if (idx == position) 1f else 0.5f
                            }

                            val sector = sectorResults[position].state.sector
                            // The operation dialog update is requested only for a sector that has
                            // operation info and has not been requested before. The sector is
                            // recorded first, so a repeat selection does nothing.
                            if (sharedViewModel.sectorInfos[sector] != null && !shownSectors.contains(
                                    sector
                                )
                            ) {
                                shownSectors.add(sector)
                                Logging.log("BALANCE_DIALOG", "UPDATE_FROM_PAGE_CHANGE", false)
                                balanceViewModel.updateOperationDialogShowing(
                                    sharedViewModel.cardNumber,
                                    sector,
                                    sharedViewModel.sectorInfos[sector]!!
                                )
                            }
                        } catch (e: Exception) {

                        }
                        super.onPageSelected(position)
                    }
                }
            )
        } else {
            // With a single sector no page callback is registered, so onCreateView requests the
            // dialog update itself.
            sectorIconsStack.visibility = View.GONE
            sectorScroller.visibility = View.GONE
            sectorScrollerBackground.visibility = View.GONE
        }

        cardBody = view.findViewById(R.id.cardBody)
        cardName = view.findViewById(R.id.cardName)
        cardNumber = view.findViewById(R.id.cardNumber)
        favoriteFlag = view.findViewById(R.id.favoriteFlag)
        val root: ViewGroup = view.findViewById(R.id.fragmentRoot)

        try {
            // Same rule as in updateCardView, with attached cards never showing the star.
            favoriteFlag.visibility =
                if (!sharedViewModel.isAttached && FeatureFlags.isFavoriteListEnabled() && (FeatureFlags.hasFavoriteSpace(
                        favoritesViewModel.cards.value ?: listOf<Any>()
                    ) || sharedViewModel.isFavorite)
                ) View.VISIBLE else View.INVISIBLE
        } catch (e: Exception) {

        }

        // Splits the card number into groups of three characters
        cardNumber.text = Pattern.compile("...").matcher(sharedViewModel.cardNumber).replaceAll("$0 ")
        if (sharedViewModel.cardName.isNotEmpty()) {
            cardName.text = sharedViewModel.cardName
        }

        // Must come after the findViewById calls above, because updateCardView uses cardBody,
        // cardName and favoriteFlag.
        updateCardView()
        setHasOptionsMenu(true)

        // An explicit sector wins. indexOfFirst gives -1 when the sector is absent, and ViewPager2
        // clamps the index into the adapter range.
        if (sectorId != null) {
            balancePager.setCurrentItem(
                    sectorResults.indexOfFirst { it.state.sector == sectorId }, true)
        } else {
            // Handles only the first sector that has pending operation info, which is why the loop
            // breaks.
            for ((idx, item) in sectorResults.withIndex()) {
                if (sharedViewModel.sectorInfos[item.state.sector] != null && !shownSectors.contains(
                        item.state.sector
                    )
                ) {
                    Logging.log("BALANCE_DIALOG", "PAGER_CHANGE_SECTOR", false)
                    // With several sectors, selecting the page lets onPageSelected record the
                    // sector and request the update. With one sector that callback does not exist,
                    // so both happen here directly.
                    if (sectorResults.size > 1) {
                        balancePager.setCurrentItem(idx, true)
                    } else {
                        shownSectors.add(item.state.sector)
                        Logging.log("BALANCE_DIALOG", "UPDATE_FROM_CREATE", false)
                        balanceViewModel.updateOperationDialogShowing(
                            sharedViewModel.cardNumber,
                            item.state.sector,
                            sharedViewModel.sectorInfos[item.state.sector]!!
                        )
                    }
                    break
                }
            }
        }
        // Favourite list observers only matter for cards that can show the star, which means cards
        // that are not attached.
        if (!sharedViewModel.isAttached) {
            favoritesViewModel.error.observe(
                viewLifecycleOwner,
                CardInfoObserver3(3,
                    this
                )
            )
            favoritesViewModel.loading.observe(
                viewLifecycleOwner,
                CardInfoObserver3(4,
                    this
                )
            )
            favoritesViewModel.cards.observe(
                viewLifecycleOwner,
                CardInfoObserver3(5,
                    this
                )
            )
        }

        // Clears the previous add/pay choice each time the balance view is created, so a new
        // operation starts without a stale card, operation or amount.
        try {
            sharedViewModel.lastCardId = null
            sharedViewModel.operationItem = null
            sharedViewModel.sectorId = null
        } catch (e: Exception) {

        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

}
