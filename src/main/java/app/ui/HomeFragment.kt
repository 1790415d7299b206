/*
 * Builds the home screen: a greeting, a hotlink grid chosen by feature flags, a banner carousel
 * with page dots, a strip of pinned news and, when virtual cards are enabled, a card carousel with
 * bottom sheets. onCreateView inflates the layout, fills the hotlink ids and binds the views, then
 * registers observers on the fragment-scoped home view model and on the shared activity-scoped
 * view models. Many of those observers are built as VirtualCardObserver(this, n) and receive this
 * fragment. refresh, updateBanners and updateNewsScroller redraw from the latest view model
 * values, so they need the lateinit views bound by onCreateView first. The selected card id is
 * saved to regional shared preferences on each page change and read back to restore the pager
 * position when the view is recreated.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.banner.Banner
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.HomeFragmentViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.DynamicGridView
import ru.cyvezo.transport.utils.LooperLayoutManager
import ru.cyvezo.transport.utils.SettingsKeys
import ru.ps55.omka.R
import app.prefs.SessionManager
import app.prefs.FeatureFlags
import app.prefs.Logging
import adapters.HomeHotlinksGridAdapter
import adapters.VirtualCardAdapter
import adapters.BannerAdapter
import adapters.PinnedNewsAdapter
import app.ui2.refreshNewsCounter

/**
 * cityName becomes the toolbar title in showServicesTitle. When openVirtualCardSheet is true,
 * onViewCreated opens the first-banner sheet straight away and skips the pending-payment check.
 */
class HomeFragment(private val cityName: String, private val openVirtualCardSheet: Boolean) : HiltContextFragmentA() {

    /**
     * Activity-scoped, so it holds the same service list as other screens; banner clicks search it
     * by exact url.
     */
    private val servicesViewModel2: ServicesViewModel by activityViewModels()
    /**
     * Fragment-scoped, unlike the others, so its loading flag and notice text belong to this
     * screen alone and are dropped with the fragment.
     */
    val homeViewModel: HomeFragmentViewModel by viewModels()
    val bannersViewModel: BannersViewModel by activityViewModels()
    /**
     * The JVM name is changed because the property's default getter would have the same signature
     * as the explicit getVirtualCardViewModel() function below and the two would clash.
     */
    @get:JvmName("getVirtualCardViewModelValue") val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    val sharedIssueViewModel: SharedVirtualCardIssueViewModel by activityViewModels()
    val newsViewModel2: NewsViewModel by activityViewModels()
    val regionMapViewModel: RegionMapViewModel by activityViewModels()

    /**
     * Rebuilt in onCreateView in a fixed order and passed to the grid adapter; updateBanners also
     * reads it to choose the grid's top padding.
     */
    private val hotLinkIds = ArrayList<Int>()

    /**
     * Kept across updateBanners calls so the previous mediator can be detached before a new one is
     * attached to the same tab layout and pager.
     */
    private var bannersMediator: TabLayoutMediator? = null

    private val initialDotsCount = 3
    private val noSelection = -1
    private val noneSelection = -2

    /**
     * Starts true, so the first onPageSelected call after the callback is registered stays silent;
     * every later page change vibrates.
     */
    private var ignoreNextHaptic = true

    lateinit var virtualCardAdapter: VirtualCardAdapter
    private lateinit var mainView: View
    lateinit var operationMessageFrame: FrameLayout
    lateinit var operationMessageText: TextView
    private lateinit var bannersScroller: ViewPager2
    private lateinit var hotlinksTable: DynamicGridView
    private lateinit var hotlinksTableContainer: FrameLayout
    private lateinit var userName: TextView
    private lateinit var tabLayout: TabLayout
    private lateinit var newsScroller: RecyclerView
    lateinit var virtualCardScroller: ViewPager2
    private lateinit var compositePageTransformer: CompositePageTransformer
    lateinit var mFragmentManager: FragmentManager

    /**
     * Null until assigned; isVirtualCardSheetVisible treats null as not visible.
     */
    var virtualCardSheet: NewsFragment? = null
    var pinnedNewsPending = false
    var pinnedNewsClosed = false
    /**
     * Assigned only in the enabled branch of onCreateView, and replaced by a new instance each
     * time showVirtualCardSheet opens the sheet; isBannerVisible guards with isInitialized for
     * this reason.
     */
    private lateinit var mVirtualCardFirstBannerBottomSheetDialogFragment: VirtualCardFirstBannerBottomSheet
    lateinit var secondaryBannerSheet: VirtualCardRestoreBottomSheetFragment

    private fun openUrl(url: String) {
        try {
            var url = url
            if (!url.isEmpty()) {
                if (!(url.startsWith("http://") || url.startsWith("https://"))) url = "http://$url"
                val launchBrowse = Intent()
                launchBrowse.action = Intent.ACTION_VIEW
                launchBrowse.data = Uri.parse(url)
                requireContext().startActivity(launchBrowse)
            }
        } catch (ex: Exception) { }
    }

    /**
     * Hides the up arrow and shows the city name as the toolbar title; the cast requires the host
     * activity to be NewMainActivity.
     */
    override fun showServicesTitle() {
        (activity as NewMainActivity).apply {
            setHomeAsUpEnabled(false)
            setToolbarTitles(cityName, null, true, true)
        }
    }

    /** Redraws banners and pinned news from the current view model data. */
    fun refresh() {
        // Both calls read the current LiveData values and do not wait for loading, so they redraw
        // whatever data is present now.
        updateBanners()
        updateNewsScroller()
    }

    /** Whether the first-banner sheet of the virtual cards is showing. */
    fun isBannerVisible(): Boolean =
        this::mVirtualCardFirstBannerBottomSheetDialogFragment.isInitialized && mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible

    /**
     * Used for all card view model access in this class.
     */
    fun getVirtualCardViewModel (): VirtualCardViewModel {
        return virtualCardViewModel
    }

    /** A tap on the ready-operation notice hides it and opens the card tab, where the card is written. */
    fun openWaitingOperation(operationId: Int?) {
        // The notice is hidden first so it is already gone when the user comes back from the card
        // tab; operationId is not used in this body.
        operationMessageFrame.visibility = View.GONE
        NewMainActivity.openCardTab(activity = activity as NewMainActivity)
    }

    /**
     * The safe call makes a sheet that was never created count as not visible.
     */
    fun isVirtualCardSheetVisible (): Boolean {
        return virtualCardSheet?.isVisible == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The superclass result is ignored; this method returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)

        // create view
        val v = inflater.inflate(R.layout.fragment_home, container, false)

        // adapter
        virtualCardAdapter = VirtualCardAdapter(this.requireContext())

        // init child fragments
        mFragmentManager = childFragmentManager

        // init activity
        val act = activity as NewMainActivity
        act.rootViewHeight

        // init view models
        val vcvm = getVirtualCardViewModel()

        // init hotlinks
        val hotlinks = hotLinkIds
        // Cleared first because the list is a field that outlives the view; without this, each
        // recreated view would add the ids again.
        hotlinks.clear()
        // The grid shows the ids in the order they are added. The NFC hotlink needs both an NFC
        // card mode and NFC permission. For example, with only news and the feature allowed, the
        // list is news then feature.
        if (FeatureFlags.hasAnyNfcCardMode())
            hotlinks.add(HomeHotlinksGridAdapter.cardsHotlinkId())
        if (FeatureFlags.hasAnyNfcCardMode() && FeatureFlags.isNfcAllowed())
            hotlinks.add(HomeHotlinksGridAdapter.nfcHotlinkId())
        if (FeatureFlags.isNewsAllowed())
            hotlinks.add(HomeHotlinksGridAdapter.newsHotlinkId())
        if (FeatureFlags.isFeatureAllowed())
            hotlinks.add(HomeHotlinksGridAdapter.featureHotlinkId())

        // SHARED ELEMENTS
        // main view
        mainView = v.findViewById(R.id.homeFragmentMainView)
        // The container gets the grid's top padding, both here and in updateBanners.
        hotlinksTableContainer = v.findViewById(R.id.hotLinkTableContainer)

        // The background takes the map sheet colour when maps are allowed; otherwise it is plain
        // white.
        if (FeatureFlags.isMapsAllowed())
            mainView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.homeHotlinkMapSheetColor, null))
        else
            mainView.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.solidWhiteBackgroundColor, null))

        // operation message frame
        operationMessageFrame = v.findViewById(R.id.operationMessageFrame)
        operationMessageText = v.findViewById(R.id.operationMessageText)

                // observers
                homeViewModel.loading.observe(viewLifecycleOwner) {
                    // Only an explicit true shows the notice; false or null hides it.
                    operationMessageFrame.visibility = if (it == true) View.VISIBLE else View.GONE
                }

                // The notice text follows the home view model, apart from its visibility.
                homeViewModel.text.observe(viewLifecycleOwner) {
                    operationMessageText.text = it
                }

                // hello message
                userName = v.findViewById(R.id.helloName)
                val firstName = SessionManager.getFirstName()
                val lastName = SessionManager.getLastName()
                // Both names empty gives the welcome string. Otherwise the two are joined with a
                // space and trimmed, so a first name A with an empty last name shows as A with no
                // trailing space.
                userName.text = if (!(firstName == "" && lastName == "")) ("$firstName $lastName").trim().toString() else getString(R.string.homeUserWelcome)

                // Tapping the greeting is handled by a shared listener class that receives this
                // fragment.
                userName.setOnClickListener(MainActivityClickListener(this, 0))

                // START BANNERS
                bannersViewModel.loading.observe(viewLifecycleOwner) {

                }
                // The banner loading state goes to an observer that holds this fragment; banners
                // are drawn by updateBanners.
                bannersViewModel.loading.observe(viewLifecycleOwner, VirtualCardObserver(this, 7))

                // START NEWS
                newsViewModel2.loading.observe(
                    viewLifecycleOwner
                ) {

                }
                newsViewModel2.loading.observe(viewLifecycleOwner, VirtualCardObserver(this, 8))

                // newsScroller
                newsScroller = v.findViewById(R.id.pinnedNewsScroller)

                // bannersScroller
                bannersScroller = v.findViewById(R.id.bannersScroller)
                // The dots under the banner pager; updateBanners shows or hides them and attaches
                // them through a TabLayoutMediator.
                tabLayout = v.findViewById(R.id.bannersDots)

                // apply style
                // default hide left border
                v.findViewById<View>(R.id.pinnedNewsScrollerStartBorder).visibility = View.GONE

                newsScroller.addOnScrollListener(object :
                    RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                    }
                })

                // BUTTON
                v.findViewById<CardView>(R.id.locationButton).setOnClickListener(MainActivityClickListener(this, 1))

                // START HOTLINK
                hotlinksTable = v.findViewById(R.id.hotLinkTable)

                // set adapter
                hotlinksTable.adapter = HomeHotlinksGridAdapter(requireContext(), hotlinks)

                // apply style
                try {
                    // Here the banner pager still has the visibility set in the layout file,
                    // because updateBanners has not run yet. The grid gets 10dp of top space only
                    // when banners are hidden and there is at least one hotlink. updateBanners
                    // sets this padding again once banner data is known.
                    if (bannersScroller.visibility == View.GONE && hotlinks.isNotEmpty())
                        hotlinksTableContainer.setPadding(0, app.util.AppHelpers.dp(10), 0, 0)
                    else
                        hotlinksTableContainer.setPadding(0, 0, 0, 0) // default
                } catch (ex: Exception) {
                }

                // hotlinks click listener
                (hotlinksTable.adapter as HomeHotlinksGridAdapter).onItemClickListener = {
                    when (it) {
                        // Each grid tap is routed by hotlink id to the activity; ids without a
                        // branch here do nothing.
                        HomeHotlinksGridAdapter.nfcHotlinkId() -> {
                            (activity as NewMainActivity).goToCardOrHome()
                        }

                        HomeHotlinksGridAdapter.cardsHotlinkId() -> {
                            (activity as NewMainActivity).handleDrawerItem(12)
                        }

                        HomeHotlinksGridAdapter.newsHotlinkId() -> {
                            (activity as NewMainActivity).handleDrawerItem(14)
                        }

                        HomeHotlinksGridAdapter.featureHotlinkId() -> {
                            (activity as NewMainActivity).handleDrawerItem(15)
                        }
                    }
                }

                // set visibility for disabled features
                // maps
                if (!FeatureFlags.isMapsAllowed()) {
                    // The service points hotlink is a separate view in the layout, not part of the
                    // grid ids, so it is hidden directly.
                    v.findViewById<View>(R.id.servicePointsHotlink).visibility = View.GONE
                }

                // END HOTLINK
                // START VIRTUAL CARDS
                // get scroller
                virtualCardScroller = v.findViewById(R.id.virtualCardsScroller)

                // check if enabled
                if (vcvm.isVirtualCardsEnabled()) {

                    // set classes
                    mVirtualCardFirstBannerBottomSheetDialogFragment = VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).rootViewHeight)
                    // Both sheets get the root view height from the activity, read when the view
                    // is created.
                    secondaryBannerSheet = VirtualCardRestoreBottomSheetFragment((activity as NewMainActivity).rootViewHeight)
                    vcvm.checkCardProfiles() // the issue sheet reads the loaded profiles as it opens

                    // paddings
                    virtualCardScroller.clipToPadding = false
                    // Turning off clipping lets neighbouring cards draw into the padding, so they
                    // show at the edges of the current card.
                    virtualCardScroller.clipChildren = false
                    // Keeps three pages on each side laid out, so scaled neighbours are already
                    // drawn when they come into view.
                    virtualCardScroller.offscreenPageLimit = 3

                    // setup the transforms
                    compositePageTransformer = CompositePageTransformer()
                    // The composite transformer holds a single scale transformer; more
                    // transformers can be added to it later.
                    compositePageTransformer.addTransformer(ScalePageTransformer(0))

                    // initialize scroller
                    virtualCardScroller.setPageTransformer(compositePageTransformer)
                    // The adapter field is created in onCreateView, so a recreated view gets a new
                    // adapter.
                    virtualCardScroller.adapter = virtualCardAdapter

                    // SCROLLBAR
                    try {
                        // The first child of ViewPager2 is its internal RecyclerView. The safe
                        // cast gives null if it is not, and over-scroll then stays unchanged.
                        val recycler = virtualCardScroller.getChildAt(0) as? RecyclerView
                        recycler?.overScrollMode = View.OVER_SCROLL_NEVER
                    } catch (ex: Exception) {
                    }

                    // CLICK LISTENERS
                    virtualCardAdapter.onItemClickListener = {
                        if (it != null && it.startsWith("activate_")) {
                            // Ids with the "activate_" prefix open the card tab with the id after
                            // the prefix. Every other click, including null, opens the card tab.
                            NewMainActivity.openCardTab(null, it.removePrefix("activate_"), activity as NewMainActivity, false)
                        } else {
                            NewMainActivity.openCardTab(null, null, activity as NewMainActivity, false)
                        }
                    }
                    // Tapping the back of the new-card item opens the first-banner sheet.
                    virtualCardAdapter.onNewCardBackClickListener = {
                        showVirtualCardSheet()
                    }

                    // CAROUSEL CARDS
                    vcvm.cardVisualInfos.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )
                    // Card visual data reaches the carousel through an observer that holds this
                    // fragment.
                    vcvm.cardVisualInfos.observe(viewLifecycleOwner, VirtualCardObserver(this, 2))

                    // OBSERVE CURRENT
                    virtualCardScroller.registerOnPageChangeCallback(object :
                        ViewPager2.OnPageChangeCallback() {
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                        }

                        // If reading itemList at this position throws, the id falls back to new.
                        // Ids equal to new or starting with activate_ are not saved. For example,
                        // with itemList c1, c2, new and position 2, the id is new and no
                        // preference is written. The whole block is wrapped in a try so a
                        // preference failure cannot stop the haptic step below.
                        override fun onPageSelected(position: Int) {
                            // aquire card id
                            try {
                                // get selected card id
                                var selectedCardId:String
                                selectedCardId = try {
                                    (virtualCardAdapter.itemList[position])
                                } catch (e: java.lang.Exception) {
                                    ("new")
                                }

                                // check if not create new
                                if (selectedCardId != "new" && !selectedCardId.startsWith("activate_")) {

                                    // prepare settings file
                                    val settingsFilename = SettingsKeys.getRegionalVCardGroupName(
                                        SessionManager.regionGroup,
                                        SessionManager.region
                                    )

                                    // update id preference
                                    App.getAppContext().getSharedPreferences(settingsFilename, Context.MODE_PRIVATE).edit().run {
                                        // This key is read back when the view is created again to
                                        // restore the selected card.
                                        putString("virtual-card-selected", selectedCardId)
                                        // commit writes to disk synchronously before returning, on
                                        // the main thread, so the saved id is on disk before the
                                        // next read.
                                        commit()
                                    }
                                }
                            } catch (ex: Exception) {
                            }
                            // The super call runs after the save, so saving does not depend on it.
                            super.onPageSelected(position)

                            // apply haptic feedback
                            try {
                                // Ignores the system haptic setting through
                                // FLAG_IGNORE_GLOBAL_SETTING. Any failure is swallowed, and the
                                // flag below is cleared either way.
                                if (!ignoreNextHaptic)
                                    virtualCardScroller.performHapticFeedback(
                                        HapticFeedbackConstants.VIRTUAL_KEY,
                                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                                    )
                            } catch (ex: Exception) {
                            }

                            // disable next haptic
                            ignoreNextHaptic = false
                        }
                    })

                    // activate on toggle
                    virtualCardAdapter.onToggleActiveCallback = {
                        virtualCardScroller.post {
                            // Posted so the jump runs after the current layout pass and adapter
                            // change; it scrolls to the first page with animation.
                            virtualCardScroller.setCurrentItem(0, true)
                        }
                    }

                    // START VIRTUAL CARDS BANNERS
                    // success
                    vcvm.issueOperation.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )
                    vcvm.issueOperation.observe(viewLifecycleOwner, VirtualCardObserver(this, 9))

                    // FAIL
                    vcvm.errorEvent.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )
                    vcvm.errorEvent.observe(viewLifecycleOwner, VirtualCardObserver(this, 3))

                    // on start
                    vcvm.cardsPresentFlag.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )

                    // LOAD CARDS
                    vcvm.cardsList.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )
                    vcvm.cardsList.observe(viewLifecycleOwner, VirtualCardObserver(this, 1))

                    // ADD CARDS OBSERVER
                    vcvm.cardsUpdating.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )

                    // Position is restored only when the adapter has more than one item, since
                    // with one or none there is nothing to choose.
                    if (virtualCardAdapter.getItemCount() > 1) {

                        // default select idx 0
                        var desiredSelectedIndex = 0

                        // get previously selected id
                        try {

                            // prepare settings file
                            val settingsFilename = SettingsKeys.getRegionalVCardGroupName(
                                SessionManager.regionGroup,
                                SessionManager.region
                            )

                            // aquire
                            val selectedCardId = App.getAppContext().getSharedPreferences(
                                settingsFilename,
                                Context.MODE_PRIVATE
                            ).getString("virtual-card-selected", "")

                            // get user set
                            // PREPARE LIST OF ACTIVE IDS
                            // - split require: virtual-card-user-set
                            var activeCardsIds = App.getAppContext().getSharedPreferences(
                                settingsFilename,
                                Context.MODE_PRIVATE
                            ).getString("virtual-card-user-set", null)?.split("|") ?: listOf()

                            // check if selected id
                            desiredSelectedIndex = activeCardsIds.toMutableList()
                                .indexOf(selectedCardId) // get index of selected id IN USER SET (ONLY GIVEN POSITIVE VALUES)
                            // The index is looked up in the saved user set, split on |, and not in
                            // the adapter list. For example, the set a|b|c with b selected gives
                            // 1, while a missing id gives -1, which this clamps to 0.
                            if (desiredSelectedIndex <= 0) desiredSelectedIndex =
                                0 // defaults to first index
                        } catch (ex: Exception) {
                            // Any failure while reading preferences falls back to the first card.
                            desiredSelectedIndex = 0
                        }

                        // set selected index
                        virtualCardScroller.setCurrentItem(desiredSelectedIndex, false);
                    }

                    // update virtual cards
                    Logging.log("VCARDS UPDATE CHECK", "on Create HOME", false)

                    // check if returned from viewer
                    val mainActivity = requireActivity() as NewMainActivity
                    // reloadRequested is consumed here: it is reset as it is read, so only the first
                    // onCreateView after the flag is set counts as returning from the viewer.
                    val returnedFromViewer = if (mainActivity.reloadRequested) {
                        // The flag is cleared while it is read, so a later onCreateView without a
                        // new request goes straight to the full sync below.
                        mainActivity.reloadRequested = false
                        true
                    } else false
                    if (returnedFromViewer) { // returned from viewer - update without sync
                        // Passes false, so cards are refreshed without a sync; the sync below
                        // still runs on every creation.
                        getVirtualCardViewModel().updateCardsInfo(false)
                    }

                    // OBSERVE SYNC
                    vcvm.syncState.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )

                    // initial sync on start
                    getVirtualCardViewModel().syncCards(0)

                    // CHECK FOR ANIMATION
                    vcvm.cardsNumbersInfo.observe(
                        viewLifecycleOwner,
                        {
                            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                            } else {
                            }
                        }
                    )
                    // The card numbers go to an observer that holds this fragment.
                    vcvm.cardsNumbersInfo.observe(viewLifecycleOwner, VirtualCardObserver(this, 10))
                    // the restore message, when the user has cards and none is set on this phone
                    vcvm.userCardsList.observe(viewLifecycleOwner, VirtualCardObserver(this, 5))
                } else { // hide view
                    // With virtual cards off, the sheets and observers above are never set up and
                    // only the pager is hidden.
                    virtualCardScroller.visibility = View.GONE
                }

                // menu
        setHasOptionsMenu(true)

        // end onCreate
        return v
    }

    /**
     * Runs after onCreateView, so every view and the card view model observers already exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // check if show nfc
        try {
            // When virtual cards are disabled, the sheet field was never assigned, so
            // showVirtualCardSheet throws; the surrounding catch swallows that and the method goes
            // on to the profile check.
            if (openVirtualCardSheet)
                showVirtualCardSheet()
            else {
                // check if go to payment (google pay)
                if ((requireActivity() as NewMainActivity).isPaymentPending()) {
                    // check if has any virtual card (cards filled, has sync)
                    if (FeatureFlags.hasNfcMode2() && (getVirtualCardViewModel().cardsNumbersInfo.value.isNullOrEmpty() && !getVirtualCardViewModel().isSyncing())) {

                        // check if show virtual card instead
                        val isModeOneAvail = try {
                            // Both flags are needed here, and any exception from reading them
                            // counts as false.
                            FeatureFlags.hasNfcMode2() && FeatureFlags.hasNfcMode1()
                        } catch (ex: Exception) {
                            false
                        }

                        // enable surfaces
                        (requireActivity() as NewMainActivity).enableSurfaces()
                    } else { // enable surfaces
                        (requireActivity() as NewMainActivity).enableSurfaces()
                    }
                }
            }
        } catch (ex: Exception) {
        }

        // check profiles update if enabled
        if (getVirtualCardViewModel().isVirtualCardsEnabled()) {
            // The profiles are checked again after creation, so they are fresh before any sheet
            // reads them.
            getVirtualCardViewModel().checkCardProfiles()
        }

        FeatureFlags.hasNfcMode2()
    }

    /**
     * Rebuilds the banner pager from the current banner list and then sets the dots, the greeting
     * padding and the carousel padding based on which sections are visible. It creates a new
     * adapter and mediator on each call.
     */
    fun updateBanners () {
        // fallbacks
        val homePromo : List<Banner> = if (bannersViewModel.banners.value?.isNotEmpty() != true) emptyList() else bannersViewModel.banners.value?.distinctBy { it.id } ?: emptyList()

        // banners
        if ((if (SessionManager.hasUserId()) FeatureFlags.features?.banners?.toInt() == 1 && homePromo.isNotEmpty() else true) && (homePromo.isNotEmpty() || App.alwaysShowBanners)) {
            // update banner scroller
            val bannersAdapter = BannerAdapter(requireContext(), homePromo)
            // Reached for a signed-in user only when the banners feature flag equals 1 and there
            // is at least one banner. For a guest it is reached when there is a banner or
            // App.alwaysShowBanners is set, so a guest can get an empty pager.
            bannersScroller.adapter = bannersAdapter
            bannersScroller.visibility = View.VISIBLE
            tabLayout.visibility = View.VISIBLE

            // scrollbar
            try {
                val recycler = bannersScroller.getChildAt(0) as? RecyclerView
                // Removes the over-scroll glow on the pager's internal RecyclerView, as for the
                // card carousel.
                recycler?.overScrollMode = View.OVER_SCROLL_NEVER;
            } catch (ex: Exception) {
            }

            // mediator
            bannersMediator?.detach()
            // The old mediator is detached first so it stops syncing the tab layout before the new
            // one takes over. The empty configuration strategy leaves each tab without text, so
            // the tabs look like plain dots.
            bannersMediator = TabLayoutMediator(tabLayout, bannersScroller, TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position ->
            }).also { it.attach() }

            // bind banner click
            bannersAdapter.onBannerSelected = {
                if (it != null) {
                    // Inner deeplinks go to the router. Service deeplinks open the service whose
                    // url matches exactly, or the link in a browser when none matches. Any other
                    // url opens in a browser, and a null banner opens signup.
                    if (DeeplinkRouter.isInnerDeeplink(it.url)) {
                        DeeplinkRouter.process(it.url, (requireActivity() as NewMainActivity))
                    } else if (DeeplinkRouter.isServiceDeeplink(it.url)) {
                        val service = servicesViewModel2.services.value.orEmpty().find { s -> it.url == s.url }
                        if (service != null)
                            (activity as NewMainActivity).setPendingService(service)
                        else
                            openUrl(it.url)
                    } else {
                        openUrl(it.url)
                    }
                } else {
                    (requireActivity() as NewMainActivity).goToSignupFragment(false)
                }
            }
        } else {
            // With no banners, the greeting gets 15dp of bottom space only when the news strip is
            // also hidden.
            bannersScroller.visibility = View.GONE
            tabLayout.visibility = View.GONE

            // restyle
            if (newsScroller.visibility == View.GONE)
                userName.setPadding(0, 0, 0, app.util.AppHelpers.dp(15))
            else
                userName.setPadding(0, 0, 0, 0)
        }

        // prepare dots
        if ((if (SessionManager.hasUserId()) homePromo.size < 2 else homePromo.isEmpty()))
            // Signed-in users see dots only for two or more banners; guests lose them only when
            // there are none. For example, one banner keeps the dots for a guest and hides them
            // for a signed-in user.
            tabLayout.visibility = View.GONE

        // apply style
        try {
            // With banners hidden, the grid takes 10dp of top space only when the card pager is
            // also hidden and there are hotlinks; otherwise the card pager gets 10dp at the top.
            // With banners shown, the card pager has no top space and the grid's padding is reset.
            if (bannersScroller.visibility == View.GONE) {
                if (virtualCardScroller.visibility == View.GONE && hotLinkIds.isNotEmpty())
                    hotlinksTableContainer.setPadding(0, app.util.AppHelpers.dp(10), 0, 0)
                else
                    virtualCardScroller.setPadding(
                        app.util.AppHelpers.dp(11),
                        app.util.AppHelpers.dp(10),
                        app.util.AppHelpers.dp(11),
                        app.util.AppHelpers.dp(15)
                    ) // default
            } else {
                virtualCardScroller.setPadding(app.util.AppHelpers.dp(11), app.util.AppHelpers.dp(0), app.util.AppHelpers.dp(11), app.util.AppHelpers.dp(15)) // default
                hotlinksTableContainer.setPadding(0, 0, 0, 0) // default
            }
        } catch (ex: Exception) {
        }
    }

    fun updateNewsScroller () {
        // The news counter is refreshed before the pinned strip is rebuilt.
        refreshNewsCounter()
        // select pinned news
        val pinnedNews : List<NewsInfo> = newsViewModel2.news.value?.filter { it.pinned } ?: listOf() // pinned

        // update news
        if (FeatureFlags.isNewsAllowed() && pinnedNews.isNotEmpty()) {
            // set layout manager and adapter
            LooperLayoutManager().apply { useLooper = false }
            // A horizontal layout manager and a new adapter are set on every call, so the strip
            // always shows the current pinned list.
            newsScroller.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            newsScroller.adapter = PinnedNewsAdapter(requireContext(), pinnedNews, false)

            // bind news open dialog
            (newsScroller.adapter as PinnedNewsAdapter).onNewsClick = {
                // open coroutine
                lifecycleScope.launch {
                    // The coroutine runs in the fragment's lifecycleScope, so it is cancelled when
                    // the fragment is destroyed.
                    openPinnedNews(this@HomeFragment, it)
                }
            }

            // show layout
            newsScroller.visibility = View.VISIBLE
        } else {
            // The strip is hidden when news is not allowed or nothing is pinned; updateBanners
            // reads this visibility for the greeting padding.
            newsScroller.visibility = View.GONE
        }
    }

    /**
     * Opens the first-banner sheet unless it is already showing. The profile check runs before it,
     * because the sheet reads the loaded profiles as it opens.
     */
    fun showVirtualCardSheet () {
        // get view model
        val vc = getVirtualCardViewModel()

        vc.checkCardProfiles()

        // show first N first time dialog
        if (!mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {

            try {
                // The old instance is dismissed first; if it was never added, the exception is
                // swallowed.
                mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss()
            } catch (ex: Exception) {
            }
            // A new instance is made each time, so a dismissed sheet is never shown again. It is
            // shown in the child fragment manager under a fixed tag.
            mVirtualCardFirstBannerBottomSheetDialogFragment =
                VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).rootViewHeight)
            mVirtualCardFirstBannerBottomSheetDialogFragment.show(
                mFragmentManager,
                "VirtualCardFirstBannerBottomSheetDialogFragment"
            )
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
