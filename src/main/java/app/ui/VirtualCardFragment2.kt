/*
 * Shows the user's virtual transport cards in a swipeable pager, together with an animated NFC
 * status area, a slide-up warning panel and balance and warning action buttons. onCreateView
 * builds everything. It inflates the layout, creates the card adapter from the view model's card
 * list and sets up the five animated NFC drawables with their end callbacks. It also registers the
 * page-change callback, the adapter hooks and the LiveData observers, and starts a 500 ms NFC
 * poll. Selecting a page or updating the adapter leads to updateCardState, which picks button
 * labels, icons and warning text from the view model's status for the card id stored in regional
 * preferences. Two integer fields drive the rest: nfcState, changed through applyNfcState and read
 * by the animation callbacks, and warningState, changed by showWarningUp, hideWarning and
 * resetWarning.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.nfc.NfcManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.util.MessageDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import adapters.CardListAdapter
import adapters.ActionClickListener
import app.ui2.UiActionRunnable
import app.ui2.DialogDismissListener
import app.ui2.KeyboardLayoutListener
import app.ui2.addGlobalLayoutListenerUntilDetached
import app.ui2.TransportCardFragment
import app.prefs.DateUtils
import app.prefs.DeviceInfo
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.MifareReader
import app.prefs.PriceFormatter
import app.prefs.SessionStore
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Constructor flags set the first page and the startup actions. isFromDeepLink jumps to the last
 * page. selectedNumber looks for an "activate_<number>" entry. activateNumber starts restoreCard
 * during view creation and stops page selections from being stored. isFromSearch requests the
 * balance for the shared card-info number. isFromFavorites only clears the parent's loading flag.
 */
class VirtualCardFragment2(val isFromSearch : Boolean = false, val isFromFavorites : Boolean = false, val activateNumber : String? = null, val isFromDeepLink : Boolean = false, val selectedNumber : String? = null) : HiltContextFragmentC() {

    //region Fields
    lateinit var virtualCardAdapter : CardListAdapter
    /**
     * Holds a single ScalePageTransformer(3) and is installed on cardScroller in onCreateView.
     */
    lateinit var compositePageTransformer : CompositePageTransformer
    /**
     * Status line under the card. It is shown with the NFC logo for a usable card, and showNfcOff
     * puts the NFC-off title in it.
     */
    lateinit var cardStateDescription : TextView
    /**
     * Replaces cardStateDescription when the selected card needs activation, renewal, payment or a
     * status update.
     */
    lateinit var cardStateWarningDescription : TextView
    /**
     * Replaced by a fresh instance before every show, because a dismissed dialog fragment is not
     * shown again here.
     */
    lateinit var mVirtualCardFirstBannerBottomSheetDialogFragment : VirtualCardFirstBannerBottomSheet
    /**
     * Sheet opened by openIssueCard. Like the banner, it is recreated before each show.
     */
    lateinit var mVirtualCardContinueBottomSheetDialogFragment : VirtualCardContinueBottomSheet
    /**
     * The five animated drawables below are created in onCreateView, and each is set into its own
     * ImageView so that only visibility has to change between NFC phases.
     */
    lateinit var animNFCSearch : AnimatedVectorDrawableCompat
    lateinit var animNFCTransition : AnimatedVectorDrawableCompat
    lateinit var animNFCRead : AnimatedVectorDrawableCompat
    lateinit var animNFCFail : AnimatedVectorDrawableCompat
    lateinit var animNFCSuccess : AnimatedVectorDrawableCompat
    lateinit var nfcSearchImageView : ImageView
    /**
     * Last card-details sheet opened. It is kept so that a second tap does not open another sheet
     * while one is visible.
     */
    var drawerSheet : PCardDetailsBottomSheet? = null
    lateinit var nfcTransitionImageView : ImageView
    lateinit var logoView : View
    lateinit var nfcReadImageView : ImageView
    lateinit var nfcFailImageView : ImageView
    lateinit var nfcSuccessImageView : ImageView
    lateinit var nfcOffImageView : ImageView
    lateinit var staticStateLogo : ImageView
    lateinit var buttonRestoreDescription : TextView
    /**
     * Dismissed in onDestroy if set.
     */
    var errorDialog : MessageDialog? = null
    lateinit var buttonBalance : Button
    /**
     * Set only when the background-work dialog is shown by the 30-day check in onCreateView, and
     * dismissed in onDestroy.
     */
    var backgroundWarningDialog : MessageDialog? = null
    lateinit var tabLayout : TabLayout
    /**
     * Both animations are cancelled by resetWarning. The slide-out one is loaded fresh in each
     * hideWarning call.
     */
    var warningSlideInAnimation : Animation? = null
    var warningSlideOutAnimation : Animation? = null
    lateinit var cardScroller : ViewPager2
    /**
     * Opens the card edit sheet through the child fragment manager.
     */
    lateinit var mVirtualCardBottomSheetDialogViewer : VirtualCardSheetHost
    /**
     * Set to childFragmentManager, so every bottom sheet shown here belongs to this fragment.
     */
    lateinit var mFragmentManager : FragmentManager
    /**
     * When true, the "new" page and a card with no stored selection show the restore button and
     * restore warning instead of an empty area.
     */
    var showRestoreWarning = false
    /**
     * Nullable, so the warning code uses ?. and skips its visibility steps if the container was
     * not found.
     */
    var warningContainer : View? = null
    lateinit var warningMessageText : TextView
    lateinit var buttonWarning : Button

    /**
     * Only the fragment's view model is scoped to this fragment. The other four are scoped to the
     * activity and shared with the other screens hosted by it.
     */
    private val fragmentViewModelRef : VirtualCardFragmentViewModel by viewModels()
    private val cardInfoViewModelRef : SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsViewModelRef : FavoriteCardsViewModel by activityViewModels()
    private val virtualCardViewModelRef : VirtualCardViewModel by activityViewModels()
    private val issueViewModelRef : SharedVirtualCardIssueViewModel by activityViewModels()

    /**
     * Last NFC adapter state seen by onResume or the poll. A change is acted on only when the new
     * reading differs from this, so the off visuals and foreground dispatch run once per switch.
     */
    var nfcWasEnabled = true
    // 1 down, 2 hidden, 3 shown, 4 in transition
    var warningState = 2
    /**
     * onPageSelected gives haptic feedback only while this is false, then clears it. The initial
     * programmatic jump in onCreateView sets it to true first, so that jump is silent.
     */
    var userScrolled = true
    // NFC animation states; 0 is the idle search state
    val nfcReadState : Int = 3
    val nfcSuccessState : Int = 2
    val nfcSearchState : Int = 1
    val nfcOffState  : Int = -1
    val nfcFailState : Int = -2
    /**
     * applyNfcState does nothing when asked for the value already held here.
     */
    var nfcState = 0

    /**
     * Main-thread handler for the self-rescheduling NFC poll. onDestroyView clears it, which is
     * the only thing that ends the poll.
     */
    private val nfcPollHandler = Handler(Looper.getMainLooper())

    override fun onAttach(context : Context) { super.onAttach(context) }

    fun getCardInfoViewModel(): SharedCardInfoViewModel          = cardInfoViewModelRef
    fun getIssueViewModel(): SharedVirtualCardIssueViewModel     = issueViewModelRef
    fun getVirtualCardViewModel(): VirtualCardViewModel          = virtualCardViewModelRef

    companion object {
        const val REQUEST_CODE = 0
    }
    //endregion

    private val nfcFailVibrateAnim   = longArrayOf(25, 75, 25, 50, 25, 75, 25)
    private val nfcFailVibrateFreeze = intArrayOf(100, 150, 100, 125, 100, 150, 100)
    /**
     * The success pattern lasts 50+0+50+25+75+25 = 225 ms. Its zero-length, zero-amplitude second
     * step only separates the first two pulses.
     */
    private val nfcOkVibrateAnim     = longArrayOf(50, 0, 50, 25, 75, 25)
    private val nfcOkVibrateFreeze   = intArrayOf(100, 0, 125, 100, 150, 100)

    /**
     * Uses the default vibrator from VibratorManager on API 31+ and the Vibrator service below
     * that. On API 26+ it plays a one-shot waveform with per-step amplitudes (repeat index -1).
     * Older devices get only the on/off timing pattern. Any exception is dropped so that a haptic
     * failure cannot break the animation callback that called it.
     */
    private fun vibrateFor(pattern : LongArray, freeze : IntArray) {
        val sdk = Build.VERSION.SDK_INT
        try {
            val vibrator = if (sdk >= 31)
                (ContextCompat.getSystemService(requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
            else ContextCompat.getSystemService(requireContext(), Vibrator::class.java)
            if (vibrator != null && vibrator.hasVibrator())
                if (sdk >= 26) vibrator.vibrate(VibrationEffect.createWaveform(pattern, freeze, -1))
                else @Suppress("DEPRECATION") vibrator.vibrate(pattern, -1)
        } catch(_: Exception) {}
    }

    /**
     * Opens a cancelable confirmation dialog. The positive button hands type, this fragment and
     * the dialog to ActionClickListener with kind 8. The negative button gets a
     * DialogDismissListener.
     */
    fun showDeleteCard(type: String) {
        val dialog = MessageDialog(requireContext(), 10)
        dialog.setCancelable(true)
        dialog.setMessage(getString(R.string.virtualCardActivationDialogMessage))
        dialog.setPositiveButton(getString(R.string.favoriteCardDeleteDialogPositive), ActionClickListener(extra = this, source = type, dialog = dialog, kind = 8), null)
        dialog.setNegativeButton(getString(R.string.favoriteCardDeleteDialogNegative), DialogDismissListener(dialog, 12), null)
        dialog.show()
    }

    /**
     * Only the shown state (3) is collapsed at once to hidden (2). Down and in-transition states
     * stay as they are. Any running slide animations are then cancelled. hideWarning calls this
     * first and then overwrites the state with 4.
     */
    fun resetWarning() {
        if (warningState == 3) {
            warningContainer?.visibility = View.GONE
            buttonWarning.visibility = View.GONE
            warningState = 2
        }
        warningSlideOutAnimation?.cancel()
        warningSlideInAnimation?.cancel()
    }

    /**
     * Moves the NFC animation area from the current nfcState to the requested state. Every branch
     * assigns nfcState before it starts or posts an animation, because the drawables' end
     * callbacks read nfcState to decide what plays next. Example: moving from read (3) to idle (0)
     * takes the showNfcSearch path and stops the read, success and fail animations.
     */
    fun applyNfcState(state: Int) {
        if (nfcState != state) {
            // Going back to idle after a failure or from search only restarts the search loop.
            // From any other state, the search view is rebuilt by showNfcSearch and the other
            // animations are stopped.
            if (state == 0) {
                nfcSearchImageView.post(VirtualCardRunnable(this, 0))
                val previous = nfcState
                if (previous == nfcFailState) {
                    nfcState = state
                    startNfcSearchAnim()
                } else {
                    if (previous == nfcSearchState) {
                        nfcState = state
                        startNfcSearchAnim()
                    } else {
                        nfcState = state
                        showNfcSearch()
                    }
                    if (animNFCFail.isRunning) animNFCFail.stop()
                    if (animNFCSuccess.isRunning) animNFCSuccess.stop()
                    if (animNFCRead.isRunning) animNFCRead.stop()
                }
            } else if (state == nfcSearchState) {
                nfcReadImageView.post(VirtualCardRunnable(this, 8))
                nfcSuccessImageView.post(VirtualCardRunnable(this, 9))
                nfcOffImageView.visibility = View.INVISIBLE
                val previous = nfcState
                if (previous == nfcFailState) {
                    nfcState = state
                    nfcFailImageView.post(VirtualCardRunnable(this, 10))
                } else if (previous == nfcReadState) {
                    nfcState = state
                    nfcSuccessImageView.post(VirtualCardRunnable(this, 11))
                } else if (previous == 0) {
                    nfcState = state
                    nfcTransitionImageView.visibility = View.VISIBLE
                    nfcSearchImageView.visibility = View.INVISIBLE
                    animNFCTransition.start()
                }
            } else if (state == nfcSuccessState) {
                nfcReadImageView.post(VirtualCardRunnable(this, 12))
                nfcSuccessImageView.post(VirtualCardRunnable(this, 13))
                nfcOffImageView.visibility = View.INVISIBLE
                val previous = nfcState
                if (previous == nfcFailState) {
                    nfcState = state
                    nfcFailImageView.post(VirtualCardRunnable(this, 14))
                } else if (previous == nfcReadState) {
                    nfcState = state
                    nfcSuccessImageView.post(VirtualCardRunnable(this, 15))
                } else if (previous == 0) {
                    nfcState = state
                    nfcTransitionImageView.visibility = View.VISIBLE
                    nfcSearchImageView.visibility = View.INVISIBLE
                    animNFCTransition.start()
                }
            } else if (state == nfcFailState) {
                nfcFailImageView.post(VirtualCardRunnable(this, 16))
                nfcOffImageView.visibility = View.INVISIBLE
                nfcState = state
                if (animNFCRead.isRunning) nfcReadImageView.post(VirtualCardRunnable(this, 1))
                nfcFailImageView.post(VirtualCardRunnable(this, 2))
            } else if (state == nfcOffState) {
                nfcState = state
                nfcOffImageView.post(VirtualCardRunnable(this, 3))
                nfcOffImageView.post(VirtualCardRunnable(this, 4))
            } else if (state == nfcReadState) {
                nfcSuccessImageView.post(VirtualCardRunnable(this, 5))
                nfcState = state
                if (animNFCRead.isRunning) nfcReadImageView.post(VirtualCardRunnable(this, 6))
                nfcSuccessImageView.post(VirtualCardRunnable(this, 7))
            }
        }
    }

    /**
     * Each dismissal is wrapped separately, so a failure on one dialog neither skips the other nor
     * stops super.onDestroy.
     */
    override fun onDestroy() {
        try { errorDialog?.dismiss() } catch(_: Exception) {}
        try { backgroundWarningDialog?.dismiss() } catch(_: Exception) {}
        super.onDestroy()
    }

    /**
     * Passing null removes every pending callback on the poll handler, including the
     * self-rescheduling NFC runnable. Without it the poll would keep touching views after they are
     * destroyed.
     */
    override fun onDestroyView() {
        nfcPollHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Reads the adapter state through NfcManager. A missing adapter or an exception counts as off.
     * Only a change from the last known state is acted on. Unlike the poll, switching back on here
     * re-enables foreground dispatch but does not reset the animation to idle.
     */
    override fun onResume() {
        super.onResume()
        val nfcEnabled = try {
            val nfcManager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            val nfcAdapter = nfcManager.defaultAdapter
            nfcAdapter != null && nfcAdapter.isEnabled }
        catch(_: Exception) { false }
        try {
            if (!nfcEnabled && nfcWasEnabled) { nfcWasEnabled = false; showNfcOff() }
            else if (nfcEnabled && !nfcWasEnabled) {
                try { MifareReader.NfcHelper.enableForegroundDispatch(requireActivity()) } catch(_: Exception) {}
                nfcWasEnabled = true
            }
        } catch(_: Exception) {}
    }

    /**
     * Runs after onCreateView, so the pager, adapter and sheets already exist. With a deep link
     * and hasNfcMode2, it scrolls to the last page and shows a fresh first banner after
     * checkCardProfiles, unless one is visible. Otherwise a non-empty selectedNumber selects its
     * "activate_" entry. Example: itemList ["a","activate_77","b"] with selectedNumber "77" gives
     * page 1 and updateCardState(true). An exception in either block returns from the whole
     * method.
     */
    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        run positionBlock@{
            try {
                if (isFromDeepLink && FeatureFlags.hasNfcMode2()) {
                    cardScroller.setCurrentItem(cardScroller.adapter!!.itemCount - 1, true)
                    if (!mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {
                        try { mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss() } catch(_: Exception) {}
                        mVirtualCardFirstBannerBottomSheetDialogFragment = VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).rootViewHeight)
                        getVirtualCardViewModel().checkCardProfiles()
                        mVirtualCardFirstBannerBottomSheetDialogFragment.show(mFragmentManager, "VirtualCardFirstBannerBottomSheetDialogFragment")
                    }
                    return@positionBlock
                }
            } catch(_: Exception) { return }
            try {
                if (!selectedNumber.isNullOrEmpty()) {
                    // If the activation entry is absent, indexOf gives -1, which takeIf turns into
                    // null, so the stored selection index is used instead.
                    val pos = if (selectedNumber.isNullOrEmpty()) getSelectedCardIndex()
                    else (cardScroller.adapter as CardListAdapter).itemList.indexOf("activate_$selectedNumber")
                        .takeIf { it >= 0 } ?: getSelectedCardIndex()
                    cardScroller.setCurrentItem(pos, true)
                    updateCardState(virtualCardAdapter.getCardId(cardScroller.currentItem).startsWith("activate_"))
                }
            } catch(_: Exception) { return }
        }
        try { FeatureFlags.hasNfcMode1() } catch(_: Exception) {}
    }

    //region onCreateView
    override fun onCreateView(
        inflater           : LayoutInflater,
        container          : ViewGroup?,
        savedInstanceState : Bundle?,
    ): View {
        // isViewReady is cleared at the start of every view creation, before any view exists.
        super.onCreateView(inflater, container, savedInstanceState)
        getVirtualCardViewModel().isViewReady = false
        val v = inflater.inflate(R.layout.fragment_virtual_card, container, false)
        val hideWarningArea : View = v.findViewById(R.id.hideWarningArea)
        // The tap area next to the warning uses listener kind 0. The balance button, warning
        // button and both background-dialog buttons use kinds 1 to 4 further down.
        hideWarningArea.setOnClickListener(VirtualCardClickListener2(0, this))
        warningContainer = v.findViewById(R.id.warningMessageContainer)
        warningMessageText = v.findViewById(R.id.warningMessageText)
        // The adapter starts from whatever card list the view model holds now. Later list changes
        // arrive through the cardsList observer registered at the end of this method.
        virtualCardAdapter = CardListAdapter(requireContext(), false, getVirtualCardViewModel().cardsList.value, false)

        nfcSearchImageView = v.findViewById(R.id.animSearch)
        nfcTransitionImageView = v.findViewById(R.id.animTransition)
        nfcReadImageView = v.findViewById(R.id.animReading)
        nfcSuccessImageView = v.findViewById(R.id.animSuccess)
        nfcFailImageView = v.findViewById(R.id.animFail)
        nfcOffImageView = v.findViewById(R.id.animNfcOff)
        staticStateLogo = v.findViewById(R.id.staticStateLogo)
        cardStateDescription = v.findViewById(R.id.cardActionState)
        cardStateWarningDescription = v.findViewById(R.id.cardActionWarningState)
        mFragmentManager = childFragmentManager
        // The sheet host and all three sheets are sized from NewMainActivity.rootViewHeight. The
        // casts mean this fragment must be hosted by that activity.
        mVirtualCardBottomSheetDialogViewer = VirtualCardSheetHost(childFragmentManager, (activity as NewMainActivity).rootViewHeight, getVirtualCardViewModel(), requireContext())
        mVirtualCardFirstBannerBottomSheetDialogFragment = VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).rootViewHeight)
        mVirtualCardContinueBottomSheetDialogFragment = VirtualCardContinueBottomSheet((activity as NewMainActivity).rootViewHeight)
        // create returns null if the drawable cannot be loaded. The !! makes view creation fail at
        // this point instead of later.
        animNFCSearch = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_search_loop3)!!
        animNFCTransition = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_transition3)!!
        animNFCRead = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_reading_loop3)!!
        animNFCSuccess = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_reading_ok3)!!
        animNFCFail = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_reading_fail3)!!
        nfcSearchImageView.setImageDrawable(animNFCSearch)
        nfcReadImageView.setImageDrawable(animNFCRead)
        nfcTransitionImageView.setImageDrawable(animNFCTransition)
        nfcSuccessImageView.setImageDrawable(animNFCSuccess)
        nfcFailImageView.setImageDrawable(animNFCFail)
        // All six NFC views start hidden. The single visible one is chosen near the end of this
        // method by showNfcSearch or showNfcOff.
        nfcSearchImageView.visibility = View.INVISIBLE
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE

        // When one search loop ends, nfcState at that moment decides what is posted next: one
        // runnable for idle, one shared runnable for search or success, one for fail and one for
        // anything else. Posting defers the work to the main thread's queue instead of running it
        // inside the drawable callback.
        animNFCSearch.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                val state = nfcState
                if (state == 0) nfcSearchImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 22))
                else if (state == nfcSearchState || state == nfcSuccessState) nfcSearchImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 23))
                else if (state == nfcFailState) nfcSearchImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 24))
                else nfcSearchImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 25))
            }
            override fun onAnimationStart(drawable: Drawable?) { super.onAnimationStart(drawable) }
        })
        // After the one-shot transition ends, a runnable is posted for idle, search/success or
        // fail. Read and off post nothing.
        animNFCTransition.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                val state = nfcState
                if (state == 0) nfcTransitionImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 26))
                else if (state == nfcSearchState || state == nfcSuccessState) nfcTransitionImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 27))
                else if (state == nfcFailState) nfcTransitionImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 28))
            }
            override fun onAnimationStart(drawable: Drawable?) { super.onAnimationStart(drawable) }
        })
        // The read loop uses ReadAnimationRunnable for search/success and for fail, and a
        // VirtualCardRunnable for idle. Read and off post nothing.
        animNFCRead.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                val state = nfcState
                if (state == 0) nfcReadImageView.post(VirtualCardRunnable(this@VirtualCardFragment2, 29))
                else if (state == nfcSearchState || state == nfcSuccessState) nfcReadImageView.post(ReadAnimationRunnable(this@VirtualCardFragment2, 0))
                else if (state == nfcFailState) nfcReadImageView.post(ReadAnimationRunnable(this@VirtualCardFragment2, 1))
            }
            override fun onAnimationStart(drawable: Drawable?) { super.onAnimationStart(drawable) }
        })
        // Success vibrates when it starts. When it ends, applyNfcState(0) is launched in
        // lifecycleScope, so the return to the idle search loop runs on the main thread and is
        // cancelled if the fragment is destroyed.
        animNFCSuccess.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) { super.onAnimationEnd(drawable); lifecycleScope.launch { applyNfcState(0) } }
            override fun onAnimationStart(drawable: Drawable?) { super.onAnimationStart(drawable); vibrateFor(nfcOkVibrateAnim, nfcOkVibrateFreeze) }
        })
        // Same return to idle as success, but with the fail vibration pattern.
        animNFCFail.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) { super.onAnimationEnd(drawable); lifecycleScope.launch { applyNfcState(0) } }
            override fun onAnimationStart(drawable: Drawable?) { super.onAnimationStart(drawable); vibrateFor(nfcFailVibrateAnim, nfcFailVibrateFreeze) }
        })

        // Observers bound to viewLifecycleOwner stop when the view is destroyed, so a rebuilt view
        // does not get duplicate deliveries. NFC state changes from the view model are handled by
        // controller kind 8.
        getVirtualCardViewModel().nfcStateData.observe(viewLifecycleOwner, CardTabController(this, 8))
        tabLayout = v.findViewById(R.id.cardsDots)
        logoView = v.findViewById(R.id.nfcLogo)
        cardScroller = v.findViewById(R.id.cardsScroller)
        // Turning off clipping lets neighbouring cards peek in and scaled cards draw past their
        // page bounds. Three offscreen pages on each side stay laid out so the transformer also
        // applies to them.
        cardScroller.clipToPadding = false
        cardScroller.clipChildren = false
        cardScroller.offscreenPageLimit = 3
        compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(ScalePageTransformer(3))
        cardScroller.setPageTransformer(compositePageTransformer)
        cardScroller.adapter = virtualCardAdapter
        cardScroller.isUserInputEnabled = true
        try {
            // ViewPager2's first child is its internal RecyclerView. The as? cast leaves any other
            // child type alone, and the overscroll glow is turned off on the RecyclerView.
            val childAt : View = cardScroller.getChildAt(0)
            (childAt as? RecyclerView)?.overScrollMode = View.OVER_SCROLL_NEVER
        } catch(_: Exception) {}
        cardScroller.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // While the warning is down (1), overlap is re-checked only near the midpoint of a
                // swipe, when positionOffset is between 0.47 and 0.53. For example, 0.49 triggers
                // a check and 0.6 does not.
                if (warningState == 1 && abs(0.5 - positionOffset) < 0.03) updateWarningVisibility()
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
            // The "new" page hides the buttons, logos and status lines, and shows the restore
            // warning if showRestoreWarning is set. Any other page goes through updateCardState.
            // Last, the view model's NFC state is reset to idle or off. The controller observing
            // nfcStateData then applies it.
            override fun onPageSelected(position: Int) {
                Logging.log("ANIM", "PAGE SELECT $position | $userScrolled", false)
                try {
                    val i = virtualCardAdapter.getCardId(position)
                    if (i ==  "new") {
                        hideWarning(false)
                        buttonBalance.visibility = View.INVISIBLE
                        logoView.visibility = View.INVISIBLE
                        staticStateLogo.visibility = View.INVISIBLE
                        cardStateWarningDescription.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE
                        buttonRestoreDescription.visibility = View.GONE
                        if (showRestoreWarning) {
                            warningContainer?.also { it.visibility = View.GONE }
                            warningState = 2
                            buttonBalance.also { it.setBackgroundResource(R.drawable.bg_button);  it.text = getString(R.string.virtualCardRestoreButton) }
                            buttonWarning.also { it.setBackgroundResource(R.drawable.bg_button);  it.text = getString(R.string.virtualCardRestoreButton); it.visibility = if (App.isOnline) View.VISIBLE else View.GONE }
                            warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                            Logging.log("VIRTUAL_WARNING_UP", "2", false)
                            showWarningUp()
                        }
                    } else {
                        // The id must be stored before updateCardState runs, because
                        // updateCardState and getSelectedCardIndex read it back. commit writes
                        // synchronously, so the read that follows sees it. Activation entries, and
                        // sessions opened with activateNumber, are not stored.
                        if (activateNumber.isNullOrEmpty() && !i.startsWith("activate_")) {
                            val editor = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), 0).edit()
                            editor.putString("virtual-card-selected", i)
                            editor.commit()
                        }
                        buttonRestoreDescription.visibility = View.GONE
                        updateCardState(i.startsWith("activate_"))
                    }
                    val nfcEnabled = try {
                        val nfcManager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
                        val nfcAdapter = nfcManager.defaultAdapter
                        nfcAdapter != null && nfcAdapter.isEnabled
                    } catch(_: Exception) { false }
                    if (nfcEnabled) getVirtualCardViewModel().setNfcState(0) else getVirtualCardViewModel().setNfcState(nfcOffState)
                } catch(_: Exception) {}
                super.onPageSelected(position)
                try {
                    // FLAG_IGNORE_GLOBAL_SETTING gives the click feedback even when the system
                    // haptic setting is off.
                    if (!userScrolled) cardScroller.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                } catch(_: Exception) {}
                userScrolled = false
            }
        })
        // On a selection change in the adapter, card profiles are checked again. A fresh first
        // banner is shown unless one is already visible. The old instance is dismissed first, and
        // an error from dismissing one that was never shown is ignored.
        virtualCardAdapter.onSelectionChanged = {
            getVirtualCardViewModel().checkCardProfiles()
            if (!mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {
                try { mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss() } catch(_: Exception) {}
                mVirtualCardFirstBannerBottomSheetDialogFragment = VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).rootViewHeight)
                mVirtualCardFirstBannerBottomSheetDialogFragment.show(mFragmentManager, "VirtualCardFirstBannerBottomSheetDialogFragment")
            }
        }
        virtualCardAdapter.onRefreshRequested = { updateWarningVisibility() }
        // A balance request needs the app to be online and the balance button to be clickable. It
        // clears the parent transport-card screen's loading flag first.
        virtualCardAdapter.onStringSelected = { number -> if (App.isOnline && buttonBalance.isClickable) { (requireParentFragment() as TransportCardFragment).loading = false; getVirtualCardViewModel().requestBalance(requireActivity(), number) } }
        // The adapter must pass a non-null number, or !! throws. A card without visual info gets
        // VirtualCardVisualInfo("", 0).
        virtualCardAdapter.onStringAction = { number ->
            Logging.log("EDIT CARD", "CLICK", false)
            mVirtualCardBottomSheetDialogViewer.showVirtualCardSheet(number!!, getVirtualCardViewModel().getCardNumber(number), getVirtualCardViewModel().cardVisualInfos.value?.get(number) ?: VirtualCardVisualInfo("", 0))
        }
        // The details sheet opens only for a non-empty number with a cardInfoDetails entry, and
        // only while no details sheet is visible. The new sheet is kept in drawerSheet so the
        // visibility check sees it on the next tap.
        virtualCardAdapter.onSecondaryAction = { number ->
            if (!number.isNullOrEmpty() && drawerSheet?.isVisible != true && getVirtualCardViewModel().cardInfoDetails.value?.get(number) != null) {
                try { drawerSheet?.dismiss() } catch(_: Exception) {}
                val sheet = PCardDetailsBottomSheet(number, getVirtualCardViewModel().getCardNumber(number), getVirtualCardViewModel().cardInfoDetails.value!![number]!!, getVirtualCardViewModel().cardPhotos.value?.get(number), (activity as NewMainActivity).rootViewHeight)
                drawerSheet = sheet
                sheet.show(mFragmentManager, "DrawerBottomSheetDialogFragment")
            }
        }
        virtualCardAdapter.registerAdapterDataObserver(CardListObserver())
        // After each data change, the dots are shown only for two or more pages, and a regular
        // card page is moved to the stored selection. The current page is then laid out the same
        // way as in onPageSelected.
        virtualCardAdapter.onUpdated = {
            Logging.log("VIR_POS", "DATA UPDATE", false)
            cardScroller.post(VirtualCardRunnable(this, 21))
            tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
            // A card's page under the pager (page 0 once the cards came in): the selected card's page instead
            if (virtualCardAdapter.getCardId(cardScroller.currentItem).let { it != "new" && !it.startsWith("activate_") }) cardScroller.setCurrentItem(getSelectedCardIndex(), false)
            if (virtualCardAdapter.getCardId(cardScroller.currentItem) ==  "new") {
                // Only a warning that is down needs lowering here. A hidden or shown warning is
                // left to the restore branch or to updateCardState.
                if (warningState == 1) hideWarning(false)
                buttonBalance.visibility = View.INVISIBLE; logoView.visibility = View.INVISIBLE; staticStateLogo.visibility = View.INVISIBLE
                cardStateWarningDescription.visibility = View.INVISIBLE; cardStateDescription.visibility = View.INVISIBLE
                buttonRestoreDescription.visibility = View.GONE
                if (showRestoreWarning) {
                    warningContainer?.also { it.visibility = View.GONE }; warningState = 2
                    buttonBalance.also  { it.setBackgroundResource(R.drawable.bg_button); it.text = getString(R.string.virtualCardRestoreButton) }
                    buttonWarning.also  { it.setBackgroundResource(R.drawable.bg_button); it.text = getString(R.string.virtualCardRestoreButton); it.visibility = if (App.isOnline) View.VISIBLE else View.GONE }
                    warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                    Logging.log("VIRTUAL_WARNING_UP", "3", false); showWarningUp()
                }
            } else {
                buttonRestoreDescription.visibility = View.GONE; updateCardState(virtualCardAdapter.getCardId(cardScroller.currentItem).startsWith("activate_"))
            }
        }
        getVirtualCardViewModel().cardVisualInfos.observe(viewLifecycleOwner, CardTabController(this, 12))
        getVirtualCardViewModel().cardColorsCache.observe(viewLifecycleOwner, CardTabController(this, 13))
        getVirtualCardViewModel().cardProfilesById.observe(viewLifecycleOwner, CardTabController(this, 14))
        getVirtualCardViewModel().profilesList.observe(viewLifecycleOwner, CardTabController(this, 15))
        FeatureFlags.hasNfcMode1()
        getVirtualCardViewModel().syncState.observe(viewLifecycleOwner, CardTabController(this, 18))
        tabLayout = v.findViewById(R.id.cardsDots)

        // With a single item there is nothing to choose. The when checks run in order: deep link
        // first, then selectedNumber, then the stored index. Example: with 4 items and
        // isFromDeepLink, the pager opens on index 3 with no scroll animation.
        if (virtualCardAdapter.itemCount > 1) {
            userScrolled = true
            Logging.log("CARD-SCROLLER", "SET 2", false)
            cardScroller.setCurrentItem(
                when {
                    isFromDeepLink -> cardScroller.adapter!!.itemCount - 1
                    !selectedNumber.isNullOrEmpty() -> (cardScroller.adapter as CardListAdapter).itemList.indexOf("activate_$selectedNumber").takeIf { it >= 0 } ?: getSelectedCardIndex()
                    else -> getSelectedCardIndex()
                }, false)
        }
        tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
        // TabLayoutMediator needs cardScroller to already have its adapter when attach is called,
        // which is why this comes after the adapter is set. CardTabController kind 0 sets up each
        // dot tab.
        TabLayoutMediator(tabLayout, cardScroller, CardTabController(this, 0)).attach()
        // The three buttons are assigned only here. Anything that reads them, including
        // updateCardState further down, must run after these lines.
        buttonRestoreDescription = v.findViewById(R.id.buttonRestoreDescription)
        buttonBalance = v.findViewById(R.id.buttonCardBalance)
        buttonWarning = v.findViewById(R.id.buttonCardWarningAction)
        v.findViewById<Button>(R.id.buttonCardAction).visibility = View.GONE
        v.findViewById<TextView>(R.id.virtualCardElement).visibility = View.GONE
        buttonBalance.setOnClickListener(VirtualCardClickListener2(1, this))
        buttonWarning.setOnClickListener(VirtualCardClickListener2(2, this))
        // Observer kinds 1 to 7, 9 and 10 are all CardTabController instances. The kind number
        // selects what each one reacts to.
        getVirtualCardViewModel().cardsUpdating.observe(viewLifecycleOwner, CardTabController(this, 1))
        getVirtualCardViewModel().cardIssueState.observe(viewLifecycleOwner, CardTabController(this, 2))
        getVirtualCardViewModel().sectorOperations.observe(viewLifecycleOwner, CardTabController(this, 3))
        getVirtualCardViewModel().payMethods.observe(viewLifecycleOwner, CardTabController(this, 4))
        getVirtualCardViewModel().restoreEnabled.observe(viewLifecycleOwner, CardTabController(this, 5))
        getVirtualCardViewModel().cardCheckResults.observe(viewLifecycleOwner, CardTabController(this, 6))
        getVirtualCardViewModel().issueOperation.observe(viewLifecycleOwner, CardTabController(this, 7))
        getVirtualCardViewModel().restoreState.observe(viewLifecycleOwner, CardTabController(this, 9))
        getVirtualCardViewModel().errorEvent.observe(viewLifecycleOwner, CardTabController(this, 10))
        // Starts the view model's NFC state at idle before the poll and the initial visuals run.
        getVirtualCardViewModel().setNfcState(0)
        val handler = nfcPollHandler

        // Polls the NFC adapter state every 500 ms
        handler.postDelayed(object : Runnable {
            override fun run() {
                val nfcEnabled: Boolean
                // If reading the adapter state fails, the check is retried after 500 ms and
                // nothing changes.
                try { nfcEnabled = DeviceInfo.isNfcEnabled() } catch (e: Exception) {
                    handler.postDelayed(this, 500L)
                    return
                }
                try {
                    // Like onResume, this acts only on a change. Going off shows the off visuals
                    // once. Coming back on re-enables foreground dispatch and resets the animation
                    // to the idle search loop.
                    if (!nfcEnabled && nfcWasEnabled) {
                        nfcWasEnabled = false
                        showNfcOff()
                    }
                    else if (DeviceInfo.isNfcEnabled() && !nfcWasEnabled) {
                        try {
                            // activity!! throws if the fragment is detached. The inner catch still
                            // lets the state flag and animation reset run.
                            MifareReader.NfcHelper.enableForegroundDispatch(activity!!)
                        } catch (e: Exception) {}
                        nfcWasEnabled = true
                        applyNfcState(0)
                    }
                }
                catch(e : Exception) {}
                // The runnable re-posts itself after every pass, and the first pass runs at once
                // (delay 0).
                handler.postDelayed(this, 500L)
            }
        }, 0L)

        // Chooses the first visible NFC view from the current adapter state. A missing adapter
        // counts as off.
        val nfcOn = try { val nfcManager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager; val nfcAdapter = nfcManager.defaultAdapter; nfcAdapter != null && nfcAdapter.isEnabled } catch(_: Exception) { false }
        if (nfcOn) showNfcSearch() else showNfcOff()
        logoView.visibility = View.INVISIBLE; staticStateLogo.visibility = View.INVISIBLE; cardStateDescription.visibility = View.INVISIBLE
        // Lays out buttons and warning for whichever page the pager ended on.
        updateCardState(virtualCardAdapter.getCardId(cardScroller.currentItem).startsWith("activate_"))
        setHasOptionsMenu(true)
        // Opening from search requires a TransportCardFragment parent, whose loading flag is
        // cleared before the balance request for the shared card number.
        if (isFromSearch) {
            (requireParentFragment() as TransportCardFragment).loading = false
            getVirtualCardViewModel().requestBalance(requireActivity(), getCardInfoViewModel().cardNumber)
        }
        // The background-work dialog appears only for a normal open with virtual cards, when
        // background work is not allowed and more than 30 days (2,592,000,000 ms) have passed
        // since the last one. abs also counts a clock moved backwards. With no stored time the
        // default 0 makes the gap large, so the first check shows it.
        if (isFromFavorites) {
            (requireParentFragment() as TransportCardFragment).loading = false
        } else if (!isFromSearch && getVirtualCardViewModel().hasVirtualCards()) {
            if (!getVirtualCardViewModel().isBackgroundWorkAllowed()) {
                val currentTime = System.currentTimeMillis()
                val lastCheckTime = App.getContext().getSharedPreferences("settings", 0).getLong("virtual-card-last-background-warning", 0L)
                if (abs(currentTime - lastCheckTime) > TimeUnit.DAYS.toMillis(30L)) {
                    // The warning counter, flag and check time are reset before the dialog is
                    // built. This dialog cannot be cancelled, so the user must choose one of its
                    // two buttons.
                    Settings.putLong("settings", "virtual-card-last-background-warning", System.currentTimeMillis())
                    Settings.putInt(0, "settings", "virtual-card-background-warning-required-counter")
                    Settings.putBoolean("settings", "virtual-card-background-warning-required", false)
                    Settings.putLong("settings", "virtual-card-last-background-check", System.currentTimeMillis())
                    val dialog = MessageDialog(requireContext(), 10)
                    backgroundWarningDialog = dialog
                    dialog.setCancelable(false)
                    backgroundWarningDialog?.setMessage(getString(R.string.virtualCardBackgroundWorkControlDialogMessage))
                    backgroundWarningDialog?.setPositiveButton(getString(R.string.virtualCardHCESettingsDialogPositive), VirtualCardClickListener2(3, this), null)
                    backgroundWarningDialog?.setNegativeButton(getString(R.string.virtualCardHCESettingsDialogNegative), VirtualCardClickListener2(4, this), null)
                    backgroundWarningDialog?.show()
                }
            }
        }
        // The card list observer is registered last, after the adapter, pager, buttons and NFC
        // views all exist.
        getVirtualCardViewModel().cardsList.observe(viewLifecycleOwner, CardTabController(this, 11))
        // When opened to activate a card, activation starts straight away with the parent's
        // loading flag cleared.
        if (!activateNumber.isNullOrEmpty()) {
            (requireParentFragment() as TransportCardFragment).loading = false
            // restoreCard receives the constructor's activateNumber after the parent's loading
            // flag is cleared.
            getVirtualCardViewModel().restoreCard(activateNumber)
        }
        val root : View = v.findViewById(R.id.root)
        // Root layout changes are passed to KeyboardLayoutListener kind 7.
        root.addGlobalLayoutListenerUntilDetached(KeyboardLayoutListener(this, 7))
        return v
    }
    //endregion

    fun getSelectedCardIndex(): Int {
        // Gives the position of the stored selected id in the "|"-separated virtual-card-user-set
        // list. Example: list "a|b|c" and stored "b" give 1. A missing list, an unknown id, a
        // failure and position 0 all give 0.
        var index = 0
        try {
            val selected = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), 0).getString("virtual-card-selected", "")
            val userSet = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), 0).getString("virtual-card-user-set", null)
            val cards: Collection<String> = userSet?.split("|") ?: emptyList()
            val i = ArrayList<String?>(cards).indexOf(selected)
            if (i > 0) index = i
        } catch(_: Exception) {}
        return index
    }

    /**
     * Clears the parent's loading flag when possible, then asks NewMainActivity to show the
     * transport card screen.
     */
    fun openTransportCard() {
        try { (requireParentFragment() as TransportCardFragment).loading = false } catch(_: Exception) {}
        NewMainActivity.showTransportCard(requireActivity() as NewMainActivity, transportCard = true)
    }

    // Hides the warning when it overlaps the dots or the card pager
    fun updateWarningVisibility() {
        // The warning counts as overlapping when it is visible and its top is at or above the
        // dots' bottom edge, or above the pager's bottom edge if the dots are hidden. Example:
        // warning top 800 and dots bottom 820 means overlap, so it is lowered. hideWarning is told
        // whether the warning button was showing.
        var visible = false
        try {
            warningContainer?.also {
                if (it.visibility == View.VISIBLE && tabLayout.visibility == View.VISIBLE && it.top <= tabLayout.bottom) visible = true
                if (!visible && it.visibility == View.VISIBLE && tabLayout.visibility != View.VISIBLE && it.top <= cardScroller.bottom) visible = true
            }
        } catch(_: Exception) {}
        if (visible) hideWarning(buttonWarning.visibility == View.VISIBLE)
    }

    /**
     * The issue view model is reset and then filled. cost goes into selectedSectorId. The colour
     * is looked up in cardColorsCache by the profile's colour id and is null if either is missing.
     * A fresh continue sheet is then shown unless one is visible.
     */
    fun openIssueCard(cardType: String, name: String, cost: Int, cardProfile: CardProfile?) {
        getIssueViewModel().reset()
        getIssueViewModel().also {
            it.cardDescription = cardType
            it.selectedSectorId = cost
            it.cardName = name
            it.cardProfile = cardProfile
            it.cardColor = getVirtualCardViewModel().cardColorsCache.value?.get(cardProfile?.color?.id)
        }
        if (!mVirtualCardContinueBottomSheetDialogFragment.isVisible) {
            try { mVirtualCardContinueBottomSheetDialogFragment.dismiss() } catch(_: Exception) {}
            mVirtualCardContinueBottomSheetDialogFragment = VirtualCardContinueBottomSheet((activity as NewMainActivity).rootViewHeight)
            mVirtualCardContinueBottomSheetDialogFragment.show(mFragmentManager, "VirtualCardContinueBottomSheetDialogFragment")
        }
    }

    /**
     * Also clears nfcWasEnabled so callers and the poll agree. Only the NFC-off image is left
     * visible, then applyNfcState(nfcOffState) posts the off runnables unless the state is already
     * off.
     */
    fun showNfcOff() {
        nfcWasEnabled = false
        nfcSearchImageView.visibility = View.INVISIBLE
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.VISIBLE
        cardStateDescription.text = getString(R.string.nfcTitleOff)
        applyNfcState(nfcOffState)
    }

    /**
     * Lays out buttons, icons and the warning for the current page. The warning is reset and
     * lowered first. Then one of three paths runs: an activation entry, no stored selection, or a
     * stored card whose view-model status picks the layout. When offline, both action buttons end
     * hidden on every path.
     */
    fun updateCardState(forActivation: Boolean) {
        Logging.log("VIR_POS", "updateCheckButton start", false)
        resetWarning()
        hideWarning(false)
        // For an activation entry, the warning button carries the activation label while the
        // balance button stays hidden. The blocked-card icon and activation title replace the NFC
        // logo.
        if (forActivation) {
            Logging.log("VIR_POS", "card for activate", false)
            buttonBalance.visibility = View.VISIBLE
            buttonBalance.text = getString(R.string.virtualCardActivationButton)
            buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)
            buttonWarning.text = getString(R.string.virtualCardActivationButton)
            buttonWarning.setBackgroundResource(R.drawable.bg_warning_button)
            buttonBalance.visibility = View.INVISIBLE
            buttonWarning.visibility = View.VISIBLE
            logoView.visibility = View.INVISIBLE
            cardStateDescription.visibility = View.INVISIBLE
            warningMessageText.text = getString(R.string.virtualCardWarningActivation)
            staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcardblocked)
            staticStateLogo.visibility = View.VISIBLE
            cardStateWarningDescription.visibility = View.VISIBLE
            cardStateWarningDescription.text = getString(R.string.virtCardTitleActivation)
            Logging.log("VIRTUAL_WARNING_UP", "6", false)
            showWarningUp()
            if (!App.isOnline) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
        } else {
            Logging.log("VIR_POS", "card not for activate", false)
            // The empty default keeps !! from failing when nothing was ever stored.
            val selected = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region), 0).getString("virtual-card-selected", "")!!
            // With no stored card, the layout matches the "new" page, including the optional
            // restore warning.
            if (selected.isEmpty()) {
                Logging.log("VIR_POS", "vid null or empty", false)
                hideWarning(false)
                buttonBalance.visibility = View.INVISIBLE
                logoView.visibility = View.INVISIBLE
                staticStateLogo.visibility = View.INVISIBLE
                cardStateWarningDescription.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE
                buttonRestoreDescription.visibility = View.GONE
                if (showRestoreWarning) {
                    warningContainer?.also { it.visibility = View.GONE }
                    warningState = 2
                    buttonBalance.also { it.setBackgroundResource(R.drawable.bg_button); it.text = getString(R.string.virtualCardRestoreButton) }
                    buttonWarning.also { it.setBackgroundResource(R.drawable.bg_button); it.text = getString(R.string.virtualCardRestoreButton); it.visibility = if (App.isOnline) View.VISIBLE else View.GONE }
                    warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                    Logging.log("VIRTUAL_WARNING_UP", "2", false)
                    showWarningUp()
                }
            } else {
                Logging.log("VIR_POS", "vid ok", false)
                Logging.log("VIR_POS", "$selected | Status = ${getVirtualCardViewModel().getCardStatus(selected)} | Number = ${getVirtualCardViewModel().cardsNumbersInfo.value?.get(selected)?.number}", false)
                // Each card state sets up the buttons and the warning, then leaves the block
                run stateBlock@{
                    // Status 200 with a known card number is the only case that can show the
                    // balance. Example: no update required, data not stale and not EXPIRED or
                    // LIMITED gives the balance label with the NFC logo and no warning. An update
                    // required or stale data falls through to the status-required layout below.
                    if (getVirtualCardViewModel().getCardStatus(selected) == 200) {
                        if (!getVirtualCardViewModel().cardsNumbersInfo.value?.get(selected)?.number.isNullOrEmpty()) {
                            Logging.log("STATE", "0", false)
                            buttonBalance.visibility = View.VISIBLE
                            if (!getVirtualCardViewModel().isStatusUpdateRequired(selected)) {
                                var stale = false
                                try {
                                    stale = App.isCardDataStale(selected)
                                } catch(_: Exception) {}
                                if (!stale) {
                                    Logging.log("STATE", "2", false)
                                    if (getVirtualCardViewModel().getExpDateStatus(selected) == VirtualCardExpDateStatus.EXPIRED) {
                                        buttonBalance.text = getString(R.string.virtualCardExtendButton)
                                        buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)
                                        buttonWarning.text = getString(R.string.virtualCardExtendButton)
                                        buttonWarning.setBackgroundResource(R.drawable.bg_warning_button)
                                        buttonBalance.visibility = View.INVISIBLE
                                        buttonWarning.visibility = View.VISIBLE
                                        logoView.visibility = View.INVISIBLE
                                        cardStateDescription.visibility = View.INVISIBLE
                                        // If the expiry date is missing or cannot be converted,
                                        // the catch skips the expired warning and only lowers a
                                        // warning that is down.
                                        try {
                                            warningMessageText.text = String.format(getString(R.string.virtualCardWarningExpired),
                                                DateUtils.convertDateFormat(getVirtualCardViewModel().getExpDate(selected)!!, DateUtils.DatePatterns.SERVER_FULL, DateUtils.DatePatterns.APP_UP_TO_DAY))
                                            staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcardblocked)
                                            staticStateLogo.visibility = View.VISIBLE
                                            cardStateWarningDescription.visibility = View.VISIBLE
                                            cardStateWarningDescription.text = getString(R.string.virtCardTitleExpiry)
                                            Logging.log("VIRTUAL_WARNING_UP", "6", false)
                                            showWarningUp()
                                            return@stateBlock
                                        } catch(_: Exception) {
                                            if (warningState == 1) hideWarning(false)
                                            return@stateBlock
                                        }
                                    }
                                    buttonBalance.text = getString(R.string.cardNumberBalanceButtonText)
                                    buttonBalance.setBackgroundResource(R.drawable.bg_button)
                                    buttonWarning.text = getString(R.string.cardNumberBalanceButtonText)
                                    buttonWarning.setBackgroundResource(R.drawable.bg_button)
                                    logoView.visibility = View.VISIBLE
                                    cardStateDescription.visibility = View.VISIBLE
                                    staticStateLogo.visibility = View.INVISIBLE
                                    cardStateWarningDescription.visibility = View.INVISIBLE
                                    // A LIMITED card keeps the balance label and logo, but its
                                    // warning button and expiry warning replace the balance
                                    // button.
                                    if (getVirtualCardViewModel().getExpDateStatus(selected) == VirtualCardExpDateStatus.LIMITED) {
                                        buttonBalance.visibility = View.INVISIBLE
                                        buttonWarning.visibility = View.VISIBLE
                                        warningMessageText.text = String.format(getString(R.string.virtualCardWarningExpire),
                                            DateUtils.convertDateFormat(getVirtualCardViewModel().getExpDate(selected)!!, DateUtils.DatePatterns.SERVER_FULL, DateUtils.DatePatterns.APP_UP_TO_DAY))
                                        Logging.log("VIRTUAL_WARNING_UP", "7", false)
                                        showWarningUp()
                                        return@stateBlock
                                    }
                                    if (warningState == 1) hideWarning(false)
                                    return@stateBlock
                                }
                            }
                            // Reached for status 200 with a number when an update is required or
                            // the cached data is stale. No button is offered, and the text depends
                            // on whether the app is online.
                            Logging.log("STATE", "1", false)
                            buttonBalance.text = getString(R.string.cardNumberBalanceButtonText)
                            buttonBalance.setBackgroundResource(R.drawable.bg_button)
                            buttonWarning.text = getString(R.string.cardNumberBalanceButtonText)
                            buttonWarning.setBackgroundResource(R.drawable.bg_button)
                            buttonBalance.visibility = View.INVISIBLE
                            buttonWarning.visibility = View.GONE
                            logoView.visibility = View.INVISIBLE
                            cardStateDescription.visibility = View.INVISIBLE
                            warningMessageText.text = getString(if (App.isOnline) R.string.virtualCardWarningStatusRequired
                                else R.string.virtualCardWarningOnlineStatusRequired)
                            staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcard_expectation)
                            staticStateLogo.visibility = View.VISIBLE
                            cardStateWarningDescription.visibility = View.VISIBLE
                            cardStateWarningDescription.text = getString(if (App.isOnline) R.string.virtCardTitleUpdateNow
                                else R.string.virtCardTitleOnlineUpdateRequired)
                            Logging.log("VIRTUAL_WARNING_UP", "5", false)
                            showWarningUp()
                            return@stateBlock
                        }
                    }
                    // Every other status, or status 200 without a number, ends here. The warning
                    // text, icon and title are each picked by the raw status value.
                    buttonBalance.visibility = View.INVISIBLE
                    buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)
                    logoView.visibility = View.INVISIBLE
                    cardStateDescription.visibility = View.INVISIBLE
                    warningMessageText.text = when (getVirtualCardViewModel().getCardStatus(selected)) {
                        -1, 0 -> getString(if (getVirtualCardViewModel().cardsNumbersInfo.value?.get(selected)?.number.isNullOrEmpty())
                            R.string.virtualCardWarningWaitPayment else R.string.virtualCardWarningExtendProcess)
                        // For 1 and 2 with a number, an extend price of zero or less for the
                        // card's profile id gives the free-extend text. Without a profile id, the
                        // paid-extend text is used.
                        1, 2 -> if (!getVirtualCardViewModel().cardsNumbersInfo.value?.get(selected)?.number.isNullOrEmpty()) {
                            val profileId = getVirtualCardViewModel().cardNumbersToStatus.value?.get(selected)
                            if (profileId != null && getVirtualCardViewModel().getExtendPrice(profileId) <= 0)
                                getString(R.string.virtualCardWarningExtendFreeProcess)
                            else getString(R.string.virtualCardWarningExtendProcess)
                        } else getString(R.string.virtualCardWarningIssurProcessing)
                        -2, 3 -> String.format(getString(R.string.virtualCardWarningFroze),
                            PriceFormatter.formatPrice(requireActivity(), FeatureFlags.getUnblockPrice()))
                        else -> getString(if (App.isOnline) R.string.virtualCardWarningStatusRequired
                            else R.string.virtualCardWarningOnlineStatusRequired)
                    }
                    // Only -2 and 3 get the refresh icon. Every other status shows the waiting
                    // icon.
                    staticStateLogo.setImageResource(when (getVirtualCardViewModel().getCardStatus(selected)) {
                        -2, 3 -> R.drawable.ic_virtcard_listcard_refresh
                        else -> R.drawable.ic_virtcard_listcard_expectation
                    })
                    staticStateLogo.visibility = View.VISIBLE
                    cardStateWarningDescription.visibility = View.VISIBLE
                    cardStateWarningDescription.text = when (getVirtualCardViewModel().getCardStatus(selected)) {
                        -2 -> getString(R.string.virtCardTitleRenewCard)
                        -1, 0 -> getString(R.string.virtCardTitlePayWaiting)
                        1, 2 -> if (!getVirtualCardViewModel().cardsNumbersInfo.value?.get(selected)?.number.isNullOrEmpty()) {
                            val profileId = getVirtualCardViewModel().cardNumbersToStatus.value?.get(selected)
                            if (profileId != null && getVirtualCardViewModel().getExtendPrice(profileId) <= 0)
                                getString(R.string.virtCardTitleExtendProcess)
                            else getString(R.string.virtCardTitlePayWaiting)
                        } else getString(R.string.virtCardTitleIssueCard)
                        3 -> getString(R.string.virtCardTitleRenewCard)
                        else -> getString(if (App.isOnline) R.string.virtCardTitleUpdateNow
                            else R.string.virtCardTitleOnlineUpdateRequired)
                    }
                    Logging.log("VIRTUAL_WARNING_UP", "8", false)
                    showWarningUp()
                }
                // Applies to the no-selection and stored-card paths. The activation path hides its
                // buttons on its own.
                if (!App.isOnline) {
                    buttonBalance.visibility = View.INVISIBLE
                    buttonWarning.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Does nothing while the read loop is running. Otherwise it shows only the search view and
     * starts its loop.
     */
    fun startNfcSearchAnim() {
        if (!animNFCRead.isRunning) {
            nfcSearchImageView.visibility = View.VISIBLE
            nfcTransitionImageView.visibility = View.INVISIBLE
            nfcReadImageView.visibility = View.INVISIBLE
            nfcSuccessImageView.visibility = View.INVISIBLE
            nfcFailImageView.visibility = View.INVISIBLE
            nfcOffImageView.visibility = View.INVISIBLE
            animNFCSearch.start()
        }
    }

    /**
     * Unlike startNfcSearchAnim, this runs even during a read. It posts a runnable, shows the
     * search view, starts its loop and hides the other five views.
     */
    fun showNfcSearch() {
        nfcSearchImageView.post(VirtualCardRunnable(this, 18))
        nfcSearchImageView.visibility = View.VISIBLE
        animNFCSearch.start()
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE
    }

    /**
     * Acts on any state except hidden. The warning is marked in transition (4), slides down over
     * 150 ms and loses its button. After 100 ms UiActionRunnable kind 3 runs with z passed
     * through.
     */
    fun hideWarning(z: Boolean) {
        val state = warningState
        if (state != 2) {
            Logging.log("ANIM", "DOWNFAST | " + state, false)
            resetWarning()
            warningState = 4
            val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.warning_anim_slide_in_down)
            warningSlideOutAnimation = animation
            animation?.duration = 150L
            warningContainer?.startAnimation(warningSlideOutAnimation)
            buttonWarning.visibility = View.GONE
            Handler(Looper.getMainLooper()).postDelayed(UiActionRunnable(3, this, z), 100L)
        }
    }

    /**
     * A raise is scheduled only from hidden (2) or in transition (4), 100 ms later through
     * VirtualCardRunnable kind 19. Calls while the warning is shown or down do nothing.
     */
    fun showWarningUp() {
        Logging.log("ANIM", "UP | " + warningState, false)
        val state = warningState
        if (state == 2 || state == 4) {
            Handler(Looper.getMainLooper()).postDelayed(VirtualCardRunnable(this, 19), 100L)
        }
    }
}
