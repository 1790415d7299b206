/*
 * Shows the user's virtual cards in a swipeable pager, together with an animated NFC reader
 * status, action buttons and a sliding warning panel, all fed from activity-scoped view models.
 * onCreateView builds everything: it creates the animated drawables, wires the adapter lambdas and
 * page callbacks, registers LiveData observers, starts a 500 ms main-thread poll of the NFC
 * adapter and picks the first reader state. The reader status is a small state machine in
 * nfcState. updateNfcState switches the visible image and posts CardUpdateTask steps, and each
 * animation's end callback reads nfcState to choose what runs next. Page selection stores the
 * chosen card id in region-scoped shared preferences, and updateActionButtons reads it back to
 * pick labels and warning text from the card's status. The host activity is cast to
 * FastPayActivity and BaseActivity, so the fragment only works inside such an activity.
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
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.util.MessageDialog
import app.util.ViewModelHelpers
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.ServerConnectViewModel
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R
import app.prefs.DateUtils
import app.prefs.DeviceInfo
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.MifareReader
import app.prefs.PriceFormatter
import app.prefs.SessionStore
import adapters.CardListAdapter
import adapters.ActionClickListener
import app.ui2.UiActionRunnable
import app.ui2.DialogDismissListener
import app.ui2.KeyboardLayoutListener
import app.ui2.addGlobalLayoutListenerUntilDetached

/**
 * A non-empty restoreCardIdArg makes onCreateView call vcardVM.restoreCard. hasSharedCardArg
 * requests the balance of sharedInfo.cardNumber. fromFavoritesArg only shows loading and skips the
 * background-work dialog. fullModeDisabledArg suppresses the options menu and is passed to the
 * adapter.
 */
class NfcReadFragment(
    val restoreCardIdArg: String?,
    val hasSharedCardArg: Boolean,
    val fromFavoritesArg: Boolean,
    ignored: Boolean,
    val fullModeDisabledArg: Boolean,
) : HiltContextFragmentB() {

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment;
     * every flag is false and there is no card to restore.
     */
    constructor() : this(null, false, false, false, false)

    // NFC reader state
    var nfcActive: Boolean = true

    /**
     * Reader states used by updateNfcState and the animation callbacks. The value 0 has no
     * constant but is handled throughout as the searching state.
     */
    val stateOff: Int = -1
    val stateFail: Int = -2
    val stateReading: Int = 1
    val stateCardFound: Int = 2
    val stateSuccess: Int = 3

    /**
     * Starts at 0 and is written only inside updateNfcState. The animation end callbacks read it
     * when they fire, so they follow the latest state rather than the one in force when the
     * animation started.
     */
    var nfcState: Int = 0

    /**
     * When true and the pager shows the "new" item, the restore button and restore description are
     * shown in the warning panel.
     */
    var restoreMode: Boolean = false

    // View models
    private val virtCardModel: VirtualCardFragmentViewModel by viewModels()
    /**
     * Activity-scoped models are shared with other fragments of the same activity, so values such
     * as cardsList may already be filled when this view is built.
     */
    val sharedInfo: SharedCardInfoViewModel by activityViewModels()
    val favorites: FavoriteCardsViewModel by activityViewModels()
    val vcardVM: VirtualCardViewModel by activityViewModels()
    val issue: SharedVirtualCardIssueViewModel by activityViewModels()
    private val serverVM: ServerConnectViewModel by activityViewModels()

    // Views
    lateinit var logoView: View
    lateinit var buttonRestoreDescription: TextView
    lateinit var buttonBalance: Button
    lateinit var tabLayout: TabLayout
    lateinit var virtualCardAdapter: CardListAdapter
    lateinit var compositePageTransformer: CompositePageTransformer
    lateinit var cardStateDescription: TextView
    lateinit var cardStateWarningDescription: TextView
    lateinit var cardScroller: ViewPager2
    lateinit var warningMessageText: TextView
    lateinit var buttonWarning: Button
    /**
     * Nullable and accessed with ?. in most places; fixHideWarningPosition only dereferences it
     * with !! after checking it is non-null and visible.
     */
    var warningBox: View? = null

    /**
     * One image per reader look. Only visibility switching decides which look the user sees, and
     * the animated drawables are attached to the first five in onCreateView.
     */
    lateinit var nfcSearchImageView: ImageView
    lateinit var nfcTransitionImageView: ImageView
    lateinit var nfcReadImageView: ImageView
    lateinit var nfcFailImageView: ImageView
    lateinit var nfcSuccessImageView: ImageView
    lateinit var nfcOffImageView: ImageView
    /**
     * Shown in place of logoView whenever updateActionButtons displays a warning title, with an
     * icon that depends on the card's status.
     */
    lateinit var staticStateLogo: ImageView

    /**
     * Created in onCreateView. Their registered end callbacks chain one animation into the next
     * according to nfcState.
     */
    lateinit var animNFCSearch: AnimatedVectorDrawableCompat
    lateinit var animNFCTransition: AnimatedVectorDrawableCompat
    lateinit var animNFCRead: AnimatedVectorDrawableCompat
    lateinit var animNFCFail: AnimatedVectorDrawableCompat
    lateinit var animNFCSuccess: AnimatedVectorDrawableCompat

    // Bottom sheets
    lateinit var mVirtualCardFirstBannerBottomSheetDialogFragment: VirtualCardFirstBannerBottomSheet
    lateinit var mVirtualCardContinueBottomSheetDialogFragment: VirtualCardContinueBottomSheet
    lateinit var mVirtualCardBottomSheetDialogViewer: VirtualCardSheetHost
    /**
     * Set to childFragmentManager, so the sheets shown with it belong to this fragment rather than
     * the activity.
     */
    lateinit var mFragmentManager: FragmentManager
    /**
     * Kept so a second tap does not open another details sheet while one is visible.
     */
    var dashboardSheet: PCardDetailsBottomSheet? = null

    // Dialogs
    var pendingDialog: MessageDialog? = null
    /**
     * Kept so onDestroy can dismiss it; the dialog is built non-cancelable.
     */
    var backgroundWorkDialog: MessageDialog? = null

    // Warning panel animation state
    var warningUpAnim: Animation? = null
    var warningDownAnim: Animation? = null
    /**
     * Panel state read by the slide methods. 2 means hidden and 4 means a slide down is under way;
     * a page scroll only re-checks overlap in state 1, and cancelWarningAnim hides the panel at
     * once in state 3.
     */
    var warningCurrentState: Int = 2

    /**
     * Starts true so the page selection caused by the initial setCurrentItem does not vibrate;
     * onPageSelected clears it after its first run.
     */
    var ignoreHapticFeedBack: Boolean = true

    /**
     * Kept so onDestroyView can remove the self-rescheduling NFC poll.
     */
    private var nfcPollHandler: Handler? = null

    /**
     * Cancelable confirmation dialog. The positive button hands the card id and the dialog to
     * ActionClickListener, and the negative button goes to DialogDismissListener.
     */
    fun showActivationDialog(cardId: String) {
        val dialog = MessageDialog(requireContext(), 10)
        dialog.setCancelable(true)
        dialog.setMessage(getString(R.string.virtualCardActivationDialogMessage))
        dialog.setPositiveButton(getString(R.string.favoriteCardDeleteDialogPositive), ActionClickListener(extra = this, source = cardId, dialog = dialog, kind = 7), null)
        dialog.setNegativeButton(getString(R.string.favoriteCardDeleteDialogNegative), DialogDismissListener(dialog, 11), null)
        dialog.show()
    }

    /**
     * In state 3 the panel and warning button are hidden immediately and the state is reset to 2.
     * Both slide animations are cancelled in every case, so a new slide starts from a stopped
     * panel.
     */
    fun cancelWarningAnim() {
        if (warningCurrentState == 3) {
            warningBox?.visibility = View.GONE
            buttonWarning.visibility = View.GONE
            warningCurrentState = 2
        }
        warningDownAnim?.cancel()
        warningUpAnim?.cancel()
    }

    /**
     * Does nothing when the state is unchanged. The new nfcState is written at once, while the
     * CardUpdateTask steps are posted and run later on the UI thread, so they and the animation
     * callbacks see the new value.
     */
    fun updateNfcState(state: Int) {
        if (nfcState != state) {
            val reading = stateReading
            val fail = stateFail
            // Back to searching. Coming from fail or reading, showNfcSearching is used, and it
            // waits while the read animation still runs. Any other origin, for example success,
            // restarts the search and stops the fail, success and read animations.
            if (state == 0) {
                nfcSearchImageView.post(CardUpdateTask(this, 0))
                val current = nfcState
                if (current == fail) {
                    nfcState = state
                    showNfcSearching()
                } else {
                    if (current == reading) {
                        nfcState = state
                        showNfcSearching()
                    } else {
                        nfcState = state
                        startNfcSearch()
                    }
                    if (animNFCFail.isRunning) {
                        animNFCFail.stop()
                    }
                    if (animNFCSuccess.isRunning) {
                        animNFCSuccess.stop()
                    }
                    if (animNFCRead.isRunning) {
                        animNFCRead.stop()
                    }
                }
            } else {
                val success = stateSuccess
                // The previous state picks the transition: from fail or success a task hides that
                // result, and from 0 the transition animation runs. From any other state, for
                // example off, nfcState is left unchanged.
                if (state == reading) {
                    nfcReadImageView.post(CardUpdateTask(this, 8))
                    nfcSuccessImageView.post(CardUpdateTask(this, 9))
                    nfcOffImageView.visibility = View.INVISIBLE
                    val current = nfcState
                    if (current == fail) {
                        nfcState = state
                        nfcFailImageView.post(CardUpdateTask(this, 10))
                    } else if (current == success) {
                        nfcState = state
                        nfcSuccessImageView.post(CardUpdateTask(this, 11))
                    } else if (current == 0) {
                        nfcState = state
                        nfcTransitionImageView.visibility = View.VISIBLE
                        nfcSearchImageView.visibility = View.INVISIBLE
                        animNFCTransition.start()
                    }
                } else if (state == stateCardFound) {
                    // Same handling as reading, with its own task codes. Going from reading to
                    // card found leaves nfcState at reading, because reading is not one of the
                    // three origins handled here.
                    nfcReadImageView.post(CardUpdateTask(this, 12))
                    nfcSuccessImageView.post(CardUpdateTask(this, 13))
                    nfcOffImageView.visibility = View.INVISIBLE
                    val current = nfcState
                    if (current == fail) {
                        nfcState = state
                        nfcFailImageView.post(CardUpdateTask(this, 14))
                    } else if (current == success) {
                        nfcState = state
                        nfcSuccessImageView.post(CardUpdateTask(this, 15))
                    } else if (current == 0) {
                        nfcState = state
                        nfcTransitionImageView.visibility = View.VISIBLE
                        nfcSearchImageView.visibility = View.INVISIBLE
                        animNFCTransition.start()
                    }
                } else if (state == fail) {
                    // Always taken once the state differs. The read animation gets a stop task
                    // only if it is running, and the fail image gets its own task afterwards.
                    nfcFailImageView.post(CardUpdateTask(this, 16))
                    nfcOffImageView.visibility = View.INVISIBLE
                    nfcState = state
                    if (animNFCRead.isRunning) {
                        nfcReadImageView.post(CardUpdateTask(this, 1))
                    }
                    nfcFailImageView.post(CardUpdateTask(this, 2))
                } else if (state == stateOff) {
                    nfcState = state
                    nfcOffImageView.post(CardUpdateTask(this, 3))
                    nfcOffImageView.post(CardUpdateTask(this, 4))
                } else if (state == success) {
                    nfcSuccessImageView.post(CardUpdateTask(this, 5))
                    nfcState = state
                    if (animNFCRead.isRunning) {
                        nfcReadImageView.post(CardUpdateTask(this, 6))
                    }
                    nfcSuccessImageView.post(CardUpdateTask(this, 7))
                }
            }
        }
    }

    /**
     * Finds the saved card's page index. Example: user set "a|b|c" and selected "b" give index 1.
     * A selected id that is missing gives indexOf -1 and falls back to 0, and any exception also
     * yields 0.
     */
    fun getSavedCardPosition(): Int {
        var position = 0
        try {
            val groupName = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            val selected = App.getContext().getSharedPreferences(groupName, Context.MODE_PRIVATE)
                .getString("virtual-card-selected", "")
            val groupName1 = SettingsKeys.getRegionalVCardGroupName(SessionStore.regionGroup, SessionStore.region)
            val userSetRaw = App.getContext().getSharedPreferences(groupName1, Context.MODE_PRIVATE)
                .getString("virtual-card-user-set", null)
            // Kotlin's split with a String delimiter is literal, not a regex, so "|" splits on the
            // pipe character. A missing set becomes an empty list.
            val ids: Collection<String> = if (userSetRaw != null) userSetRaw.split("|") else emptyList()
            val index = ArrayList(ids).indexOf(selected)
            // Index 0 needs no assignment because position already starts at 0.
            if (index > 0) {
                position = index
            }
        } catch (e: Exception) {
        }
        return position
    }

    /**
     * Decides whether the visible warning panel has climbed over the tab dots, or over the pager
     * when the dots are hidden. Example: panel top 900 and tabs bottom 920 means overlap, so the
     * panel slides down. Any exception counts as no overlap.
     */
    fun fixHideWarningPosition() {
        val shouldHide = try {
            val box = warningBox
            if (box != null && box.visibility == View.VISIBLE) {
                // When the dots are visible, only they are compared, even if the panel would also
                // overlap the pager.
                if (tabLayout.visibility == View.VISIBLE && warningBox!!.top <= tabLayout.bottom) {
                    true
                } else if (tabLayout.visibility == View.VISIBLE) {
                    false
                } else {
                    warningBox!!.top <= cardScroller.bottom
                }
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

        if (shouldHide) {
            // Passes whether the warning button is visible right now, because slideWarningDown
            // hides it immediately and hands this flag to its delayed UiActionRunnable.
            slideWarningDown(buttonWarning.visibility == View.VISIBLE)
        }
    }

    /**
     * Resets the shared issue model before filling it, so no field from an earlier card survives.
     * A profile whose color id is missing from the color cache leaves cardColor null.
     */
    fun showContinueDialog(cardId: String, cardName: String, sectorId: Int, cardProfile: CardProfile?) {
        issue.reset()
        issue.cardDescription = cardId
        issue.selectedSectorId = sectorId
        issue.cardName = cardName
        issue.cardProfile = cardProfile
        // An empty map stands in when the cache has no value yet, so the lookup yields null rather
        // than throwing.
        val colors = vcardVM.cardColorsCache.value ?: HashMap<Int, CardColor>()
        issue.cardColor = colors[cardProfile?.color?.id]

        // A fresh sheet is built each time. Dismissing an old sheet that was never shown can
        // throw, and that exception is ignored.
        if (!mVirtualCardContinueBottomSheetDialogFragment.isVisible) {
            try {
                mVirtualCardContinueBottomSheetDialogFragment.dismiss()
            } catch (ignored: Exception) { }

            // Sized from the activity's root view height, which requires the host to be a
            // FastPayActivity.
            val sheet = VirtualCardContinueBottomSheet((activity as FastPayActivity).rootViewHeight)
            mVirtualCardContinueBottomSheetDialogFragment = sheet
            sheet.show(mFragmentManager, "VirtualCardContinueBottomSheetDialogFragment")
        }
    }

    /**
     * Sets the views directly and then records stateOff. updateNfcState does nothing more if the
     * state is already off.
     */
    fun showNfcOff() {
        nfcActive = false
        nfcSearchImageView.visibility = View.INVISIBLE
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.VISIBLE
        cardStateDescription.text = getString(R.string.nfcTitleOff)
        updateNfcState(stateOff)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Runs only because onCreateView calls setHasOptionsMenu(true). The full-mode item's action
     * view gets its own click listener, because a custom action view does not route clicks through
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        try {
            if (!fullModeDisabledArg) {
                inflater.inflate(R.menu.fullmode_menu, menu)

                val fullmodeItem = menu.findItem(R.id.fullmodeIconMenu)
                if (fullmodeItem != null) {
                    val view = fullmodeItem.actionView
                    if (view != null) {
                        view.setOnClickListener(VirtualCardClickListener(this, 0))
                    }
                }
            }
        } catch (e: Exception) { }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val restoreCardId = restoreCardIdArg
        Logging.log("RESTORE", "onCreate $restoreCardId", false)
        // Cleared at the start of every view build on the activity-scoped model.
        vcardVM.isViewReady = false

        val view = inflater.inflate(R.layout.fragment_virtual_card, container, false)

        // Warning UI
        view.findViewById<View>(R.id.hideWarningArea).setOnClickListener(VirtualCardClickListener(this, 1))
        warningBox = view.findViewById(R.id.warningMessageContainer)
        warningMessageText = view.findViewById(R.id.warningMessageText)

        // Built with whatever cardsList holds now, which may be null, before the cardsList
        // observer is registered near the end of this method.
        virtualCardAdapter = CardListAdapter(requireContext(), true, vcardVM.cardsList.value, fullModeDisabledArg)

        // NFC state images
        nfcSearchImageView = view.findViewById(R.id.animSearch)
        nfcTransitionImageView = view.findViewById(R.id.animTransition)
        nfcReadImageView = view.findViewById(R.id.animReading)
        nfcSuccessImageView = view.findViewById(R.id.animSuccess)
        nfcFailImageView = view.findViewById(R.id.animFail)
        nfcOffImageView = view.findViewById(R.id.animNfcOff)

        staticStateLogo = view.findViewById(R.id.staticStateLogo)
        cardStateDescription = view.findViewById(R.id.cardActionState)
        cardStateWarningDescription = view.findViewById(R.id.cardActionWarningState)

        // BottomSheets
        mFragmentManager = childFragmentManager
        // The sheet host uses childFragmentManager and the shared vcardVM to show per-card sheets
        // from the adapter's action lambda.
        mVirtualCardBottomSheetDialogViewer = VirtualCardSheetHost(
            childFragmentManager,
            (activity as FastPayActivity).rootViewHeight,
            vcardVM,
            requireContext()
        )
        mVirtualCardFirstBannerBottomSheetDialogFragment =
            VirtualCardFirstBannerBottomSheet((activity as FastPayActivity).rootViewHeight)
        mVirtualCardContinueBottomSheetDialogFragment =
            VirtualCardContinueBottomSheet((activity as FastPayActivity).rootViewHeight)

        // create returns null when the drawable cannot be inflated; !! turns that into an
        // immediate crash here.
        animNFCSearch = AnimatedVectorDrawableCompat.create(
            requireActivity(),
            R.drawable.anim_vcard_search_loop3
        )!!
        animNFCTransition = AnimatedVectorDrawableCompat.create(
            requireActivity(),
            R.drawable.anim_vcard_transition3
        )!!
        animNFCRead = AnimatedVectorDrawableCompat.create(
            requireActivity(),
            R.drawable.anim_vcard_reading_loop3
        )!!
        animNFCSuccess = AnimatedVectorDrawableCompat.create(
            requireActivity(),
            R.drawable.anim_vcard_reading_ok3
        )!!
        animNFCFail = AnimatedVectorDrawableCompat.create(
            requireActivity(),
            R.drawable.anim_vcard_reading_fail3
        )!!

        nfcSearchImageView.setImageDrawable(animNFCSearch)
        nfcReadImageView.setImageDrawable(animNFCRead)
        nfcTransitionImageView.setImageDrawable(animNFCTransition)
        nfcSuccessImageView.setImageDrawable(animNFCSuccess)
        nfcFailImageView.setImageDrawable(animNFCFail)

        // Everything starts hidden; startNfcSearch or showNfcOff further down reveals exactly one
        // image.
        nfcSearchImageView.visibility = View.INVISIBLE
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE

        // Each time the search animation ends, one of four tasks is posted, chosen by nfcState at
        // that moment; every state not listed explicitly shares the last one.
        animNFCSearch.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                val state = nfcState
                if (state == 0) {
                    nfcSearchImageView.post(CardUpdateTask(this@NfcReadFragment, 23))
                } else if (state == stateReading || state == stateCardFound) {
                    nfcSearchImageView.post(CardUpdateTask(this@NfcReadFragment, 24))
                } else if (state == stateFail) {
                    nfcSearchImageView.post(CardUpdateTask(this@NfcReadFragment, 25))
                } else {
                    nfcSearchImageView.post(CardUpdateTask(this@NfcReadFragment, 26))
                }
            }

            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }
        })

        // Posts a follow-up for searching, reading or card found, and fail. For off and success
        // nothing is posted, so the transition simply stops.
        animNFCTransition.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                val state = nfcState
                if (state == 0) {
                    nfcTransitionImageView.post(CardUpdateTask(this@NfcReadFragment, 27))
                } else if (state == stateReading || state == stateCardFound) {
                    nfcTransitionImageView.post(CardUpdateTask(this@NfcReadFragment, 28))
                } else if (state == stateFail) {
                    nfcTransitionImageView.post(CardUpdateTask(this@NfcReadFragment, 29))
                }
            }

            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }
        })

        // Follow-ups for the read loop use NfcAnimationRunnable2 instead of CardUpdateTask;
        // success and off post nothing.
        animNFCRead.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                val state = nfcState
                if (state == 0) {
                    nfcReadImageView.post(NfcAnimationRunnable2(0, this@NfcReadFragment))
                } else if (state == stateReading || state == stateCardFound) {
                    nfcReadImageView.post(NfcAnimationRunnable2(1, this@NfcReadFragment))
                } else if (state == stateFail) {
                    nfcReadImageView.post(NfcAnimationRunnable2(2, this@NfcReadFragment))
                }
            }

            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }
        })

        // After the success animation the reader returns to searching. The launch runs on the main
        // dispatcher and is dropped if the fragment lifecycle is already destroyed.
        animNFCSuccess.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                lifecycleScope.launch {
                    updateNfcState(0)
                }
            }

            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                try {
                    // Timings and amplitudes pair up index by index, with a total of 225 ms. The
                    // amplitude-0 entry is a silent gap, and repeat -1 plays the waveform once.
                    val pattern = longArrayOf(50, 0, 50, 25, 75, 25)
                    val amps = intArrayOf(100, 0, 125, 100, 150, 100)

                    val sdk = Build.VERSION.SDK_INT
                    // From Android S the vibrator comes from VibratorManager. If the service is
                    // null, the cast throws and the catch below skips vibration.
                    val v = if (sdk >= Build.VERSION_CODES.S) {
                        (ContextCompat.getSystemService(requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
                    } else {
                        ContextCompat.getSystemService(requireContext(), Vibrator::class.java)
                    }

                    if (v != null && v.hasVibrator()) {
                        // Before Android O only an on/off pattern is available. Its first value is
                        // a delay, so amplitudes are ignored and the rhythm differs.
                        if (sdk >= Build.VERSION_CODES.O)
                            v.vibrate(VibrationEffect.createWaveform(pattern, amps, -1))
                        else
                            @Suppress("DEPRECATION")
                            v.vibrate(pattern, -1)
                    }
                } catch (ignored: Exception) { }
            }
        })

        // Same flow as success: back to searching at the end, with a longer 300 ms waveform at the
        // start.
        animNFCFail.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                lifecycleScope.launch {
                    updateNfcState(0)
                }
            }

            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                try {
                    val pattern = longArrayOf(25, 75, 25, 50, 25, 75, 25)
                    val amps = intArrayOf(100, 150, 100, 125, 100, 150, 100)

                    val sdk = Build.VERSION.SDK_INT
                    val v = if (sdk >= Build.VERSION_CODES.S) {
                        (ContextCompat.getSystemService(requireContext(), VibratorManager::class.java) as VibratorManager).defaultVibrator
                    } else {
                        ContextCompat.getSystemService(requireContext(), Vibrator::class.java)
                    }

                    if (v != null && v.hasVibrator()) {
                        if (sdk >= Build.VERSION_CODES.O)
                            v.vibrate(VibrationEffect.createWaveform(pattern, amps, -1))
                        else
                            @Suppress("DEPRECATION")
                            v.vibrate(pattern, -1)
                    }
                } catch (ignored: Exception) { }
            }
        })

        // The NFC state the view model publishes is routed through PagerObserver with its own
        // code.
        vcardVM.nfcStateData.observe(viewLifecycleOwner, PagerObserver(this, 8))

        tabLayout = view.findViewById(R.id.cardsDots)
        logoView = view.findViewById(R.id.nfcLogo)
        cardScroller = view.findViewById(R.id.cardsScroller)
        // Turning off clipping lets neighbouring cards show beside the current one, and the limit
        // keeps three pages on each side laid out.
        cardScroller.clipToPadding = false
        cardScroller.clipChildren = false
        cardScroller.offscreenPageLimit = 3

        compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(ScalePageTransformer(1))
        cardScroller.setPageTransformer(compositePageTransformer)
        cardScroller.adapter = virtualCardAdapter
        cardScroller.isUserInputEnabled = true
        try {
            // ViewPager2's first child is its internal RecyclerView; the overscroll glow is turned
            // off on it.
            val vp2Recycler = cardScroller.getChildAt(0)
            if (vp2Recycler is RecyclerView) vp2Recycler.overScrollMode = View.OVER_SCROLL_NEVER
        } catch (ignored: Exception) { }

        // Page callbacks keep the buttons, the warning panel, the saved selection and the NFC
        // state in step with the visible card.
        cardScroller.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Only in state 1, and only around mid-swipe: offsets from 0.47 to 0.53 qualify,
                // so a swipe triggers at most a few overlap checks instead of one per frame.
                if (warningCurrentState == 1 && Math.abs(0.5 - positionOffset) < 0.03) {
                    fixHideWarningPosition()
                }
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Everything is inside one try, so a failure in the button update also skips the NFC
            // state update below it.
            override fun onPageSelected(position: Int) {
                Logging.log("ANIM", "PAGE SELECT $position | $ignoreHapticFeedBack", false)
                try {
                    val str = virtualCardAdapter.getCardId(position)
                    // The "new" item and ids starting with "activate_" are not real cards, so
                    // neither is stored as the selection. updateActionButtons reads the stored key
                    // back for ordinary cards.
                    if (str != "new") {
                        if (!str.startsWith("activate_")) {
                            val editor = App.getContext().getSharedPreferences(
                                SettingsKeys.getRegionalVCardGroupName(
                                    SessionStore.regionGroup,
                                    SessionStore.region
                                ), Context.MODE_PRIVATE
                            ).edit()
                            editor.putString("virtual-card-selected", str)
                            editor.commit()
                        }
                        buttonRestoreDescription.visibility = View.GONE
                        Logging.log("VIR_POS", "updateCheckButton execute 1", false)
                        updateActionButtons(str.startsWith("activate_"))
                    } else {
                        slideWarningDown(false)
                        buttonBalance.visibility = View.INVISIBLE
                        logoView.visibility = View.INVISIBLE
                        staticStateLogo.visibility = View.INVISIBLE
                        cardStateWarningDescription.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE
                        buttonRestoreDescription.visibility = View.GONE
                        if (restoreMode) {
                            warningBox?.visibility = View.GONE
                            warningCurrentState = 2
                            buttonBalance.setBackgroundResource(R.drawable.bg_button)
                            buttonBalance.text = getString(R.string.virtualCardRestoreButton)
                            buttonWarning.setBackgroundResource(R.drawable.bg_button)
                            buttonWarning.text = getString(R.string.virtualCardRestoreButton)
                            buttonWarning.visibility = if (App.isNfcAvailable) View.VISIBLE else View.GONE
                            warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                            slideWarningUp()
                        }
                    }

                    // The current adapter state is pushed into the view model on every page
                    // change; an exception counts as NFC off.
                    val allowNfcIsOn: Boolean = try {
                        val manager2 =
                            App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
                        val nfcAdapter = manager2.defaultAdapter
                        nfcAdapter != null && nfcAdapter.isEnabled
                    } catch (e: Exception) {
                        false
                    }

                    if (allowNfcIsOn) vcardVM.setNfcState(0)
                    else vcardVM.setNfcState(stateOff)
                } catch (ignored: Exception) {
                }

                super.onPageSelected(position)
                try {
                    // FLAG_IGNORE_GLOBAL_SETTING makes the tick happen even if the user has turned
                    // off haptic feedback for touches.
                    if (!ignoreHapticFeedBack) cardScroller.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                } catch (ignored: Exception) { }
                // Cleared after every selection, so only the first one, caused by the initial
                // positioning, is silent.
                ignoreHapticFeedBack = false
            }
        })

        // Refreshes card info and opens a new first-banner sheet unless one is visible already.
        virtualCardAdapter.onSelectionChanged = {
            vcardVM.updateCardsInfo()

            if (!mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {
                try {
                    mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss()
                } catch (ignored: Exception) { }
                val sheet = VirtualCardFirstBannerBottomSheet((activity as FastPayActivity).rootViewHeight)
                mVirtualCardFirstBannerBottomSheetDialogFragment = sheet
                sheet.show(mFragmentManager, "VirtualCardFirstBannerBottomSheetDialogFragment")
            }
        }

        // Adapter refreshes can move the layout, so overlap with the dots or pager is re-checked.
        virtualCardAdapter.onRefreshRequested = { fixHideWarningPosition() }

        // A balance request needs NFC on the device and a clickable balance button; loading is
        // shown before the request starts.
        virtualCardAdapter.onStringSelected = { str ->
            if (App.isNfcAvailable && buttonBalance.isClickable) {
                (activity as FastPayActivity).showLoading(false)
                vcardVM.requestBalance(requireActivity(), str)
            }
        }

        // A null id makes !! throw. Cards without visual info fall back to an empty
        // VirtualCardVisualInfo with 0.
        virtualCardAdapter.onStringAction = { str ->
            Logging.log("EDIT CARD", "CLICK", false)
            val viewer = mVirtualCardBottomSheetDialogViewer
            val cardId = str!!
            viewer.showVirtualCardSheet(
                cardId,
                vcardVM.getCardNumber(cardId),
                vcardVM.cardVisualInfos.value?.get(cardId) ?: VirtualCardVisualInfo("", 0)
            )
        }

        // Only a non-empty id whose details are already loaded opens a sheet, and only when no
        // details sheet is visible.
        virtualCardAdapter.onSecondaryAction = { str ->
            if (!str.isNullOrEmpty()) {
                if (dashboardSheet?.isVisible != true && vcardVM.cardInfoDetails.value?.get(str) != null) {
                    try {
                        dashboardSheet?.dismiss()
                    } catch (ignored: Exception) { }
                    val cardName = vcardVM.getCardNumber(str)
                    // Details for this card are checked above, so both !! hold. The card number
                    // itself may be null.
                    val detail = vcardVM.cardInfoDetails.value!![str]!!
                    // Taken from cardPhotos and passed as is; it may be null.
                    val number = vcardVM.cardPhotos.value?.get(str)
                    val sheet = PCardDetailsBottomSheet(
                        str,
                        cardName,
                        detail,
                        number,
                        (activity as BaseActivity).rootViewHeight
                    )
                    dashboardSheet = sheet
                    sheet.show(mFragmentManager, "DrawerBottomSheetDialogFragment")
                }
            }
        }

        virtualCardAdapter.registerAdapterDataObserver(CardListObserver())

        // Runs whenever the adapter reports new data. The dots appear only with more than one
        // item, and the buttons are then rebuilt for the current page as in onPageSelected.
        virtualCardAdapter.onUpdated = {
            Logging.log("VIR_POS", "DATA UPDATE", false)
            cardScroller.post(CardUpdateTask(this, 22))
            tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
            // A card's page under the pager (page 0 once the cards came in): the saved card's page instead
            if (virtualCardAdapter.getCardId(cardScroller.currentItem).let { it != "new" && !it.startsWith("activate_") }) cardScroller.setCurrentItem(getSavedCardPosition(), false)

            if (virtualCardAdapter.getCardId(cardScroller.currentItem) != "new") {
                // Ordinary and activation cards get their buttons from updateActionButtons; the
                // restore description stays hidden for both.
                buttonRestoreDescription.visibility = View.GONE
                Logging.log("VIR_POS", "updateCheckButton execute 2", false)
                updateActionButtons(virtualCardAdapter.getCardId(cardScroller.currentItem).startsWith("activate_"))
            } else {
                // Unlike onPageSelected, the panel is slid down here only when its state is 1.
                if (warningCurrentState == 1) {
                    slideWarningDown(false)
                }
                buttonBalance.visibility = View.INVISIBLE
                logoView.visibility = View.INVISIBLE
                staticStateLogo.visibility = View.INVISIBLE
                cardStateWarningDescription.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE
                buttonRestoreDescription.visibility = View.GONE
                if (restoreMode) {
                    warningBox?.visibility = View.GONE
                    warningCurrentState = 2
                    buttonBalance.setBackgroundResource(R.drawable.bg_button)
                    buttonBalance.text = getString(R.string.virtualCardRestoreButton)
                    buttonWarning.setBackgroundResource(R.drawable.bg_button)
                    buttonWarning.text = getString(R.string.virtualCardRestoreButton)
                    buttonWarning.visibility = if (!App.isNfcAvailable) View.GONE else View.VISIBLE
                    warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                    slideWarningUp()
                }
            }
        }

        vcardVM.cardVisualInfos.observe(viewLifecycleOwner, PagerObserver(this, 12))
        vcardVM.cardColorsCache.observe(viewLifecycleOwner, PagerObserver(this, 13))
        vcardVM.cardProfilesById.observe(viewLifecycleOwner, PagerObserver(this, 14))
        vcardVM.profilesList.observe(viewLifecycleOwner, PagerObserver(this, 15))

        // Also called from onViewCreated, so it runs twice per view build.
        FeatureFlags.saveFeatures()

        vcardVM.syncState.observe(viewLifecycleOwner, PagerObserver(this, 18))

        // With a single item the pager stays at page 0. The saved position is applied without
        // smooth scrolling.
        if (virtualCardAdapter.itemCount > 1) {
            ignoreHapticFeedBack = true

            Logging.log("CARD-SCROLLER", "SET 2", false)
            cardScroller.setCurrentItem(getSavedCardPosition(), false)
        }

        // Tab indicators
        tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
        // The dots follow the pager, and PagerObserver with code 0 serves as the tab configuration
        // strategy.
        val mediator = TabLayoutMediator(
            tabLayout, cardScroller,
            PagerObserver(this, 0)
        )
        mediator.attach()

        // Assigned only now, after the pager callbacks and adapter lambdas that use them were
        // registered; those run later, on page or data changes.
        buttonRestoreDescription = view.findViewById(R.id.buttonRestoreDescription)
        buttonBalance = view.findViewById(R.id.buttonCardBalance)
        buttonWarning = view.findViewById(R.id.buttonCardWarningAction)
        // Two layout views are always hidden here.
        view.findViewById<Button>(R.id.buttonCardAction).visibility = View.GONE
        view.findViewById<TextView>(R.id.virtualCardElement).visibility = View.GONE

        buttonBalance.setOnClickListener(VirtualCardClickListener(this, 2))
        buttonWarning.setOnClickListener(VirtualCardClickListener(this, 3))

        // Observers
        vcardVM.cardsUpdating.observe(viewLifecycleOwner, PagerObserver(this, 1))
        vcardVM.cardIssueState.observe(viewLifecycleOwner, PagerObserver(this, 2))
        vcardVM.sectorOperations.observe(viewLifecycleOwner, PagerObserver(this, 3))
        vcardVM.payMethods.observe(viewLifecycleOwner, PagerObserver(this, 4))
        vcardVM.restoreEnabled.observe(viewLifecycleOwner, PagerObserver(this, 5))
        vcardVM.cardCheckResults.observe(viewLifecycleOwner, PagerObserver(this, 6))
        vcardVM.issueOperation.observe(viewLifecycleOwner, PagerObserver(this, 7))
        vcardVM.restoreState.observe(viewLifecycleOwner, PagerObserver(this, 9))
        vcardVM.errorEvent.observe(viewLifecycleOwner, PagerObserver(this, 10))

        // The first state is searching; the poll and the check below correct it when NFC is off.
        vcardVM.setNfcState(0)

        // Poll the NFC adapter state every 500 ms
        val handler = Handler(Looper.getMainLooper())
        // Kept in a field so onDestroyView can cancel it.
        nfcPollHandler = handler
        // Runs on the main thread, first immediately and then every 500 ms. It reschedules itself
        // in every path, including when the NFC check throws.
        handler.postDelayed(object : Runnable {
            override fun run() {
                val nfcEnabled: Boolean
                try {
                    nfcEnabled = DeviceInfo.isNfcEnabled()
                } catch (e: Exception) {
                    handler.postDelayed(this, 500L)
                    return
                }

                try {
                    // Turning NFC off while active shows the off look. Turning it on while
                    // inactive re-enables foreground dispatch and returns to searching; in other
                    // cases nothing changes.
                    if (!nfcEnabled && nfcActive) {
                        nfcActive = false
                        showNfcOff()
                    } else if (DeviceInfo.isNfcEnabled() && !nfcActive) {
                        // activity!! throws when the fragment is detached; the catch swallows it
                        // and the state is still updated.
                        try {
                            MifareReader.NfcHelper.enableForegroundDispatch(activity!!)
                        } catch (ignored: Exception) { }
                        nfcActive = true
                        updateNfcState(0)
                    }
                } catch (ignored: Exception) {
                }
                // Scheduled again even after an exception, so the poll stops only when
                // onDestroyView removes it.
                handler.postDelayed(this, 500L)
            }
        }, 0L)

        // The initial look comes from the system NFC adapter. nfcActive starts true, so showNfcOff
        // sets it to false and the poll then waits for NFC to come on.
        val nfcInSystemAvailable: Boolean = try {
            val manager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            val nfcAdapter = manager.defaultAdapter
            nfcAdapter != null && nfcAdapter.isEnabled
        } catch (e2: Exception) {
            false
        }

        if (nfcInSystemAvailable) startNfcSearch()
        else showNfcOff()

        // Hidden until updateActionButtons decides what the current card needs.
        logoView.visibility = View.INVISIBLE
        staticStateLogo.visibility = View.INVISIBLE
        cardStateDescription.visibility = View.INVISIBLE

        Logging.log("VIR_POS", "updateCheckButton execute 3", false)
        // Called with the page the pager shows now, which may be the saved position set above.
        updateActionButtons(virtualCardAdapter.getCardId(cardScroller.currentItem).startsWith("activate_"))

        setHasOptionsMenu(true)

        val hasSharedCard = hasSharedCardArg
        // A card shared from elsewhere gets its balance requested straight away.
        if (hasSharedCard) {
            (activity as FastPayActivity).showLoading(false)
            vcardVM.requestBalance(requireActivity(), sharedInfo.cardNumber)
        }

        // The background-work warning appears only without favorites or a shared card, when
        // virtual cards exist and background work is not allowed.
        if (fromFavoritesArg) {
            (activity as FastPayActivity).showLoading(false)
        } else if (!hasSharedCard && vcardVM.hasVirtualCards()) {
            if (!vcardVM.isBackgroundWorkAllowed()) {
                val date = System.currentTimeMillis()
                // abs keeps the gap positive if the stored time lies in the future. A missing key
                // reads as 0, so the gap is the current time and the dialog shows.
                val lastHceWarning = Math.abs(
                    date - App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getLong("virtual-card-last-background-warning", 0L)
                )
                // Thirty days is 2,592,000,000 ms.
                if (lastHceWarning > TimeUnit.DAYS.toMillis(30L)) {
                    // The timestamps and counters are reset before the dialog is shown, so the
                    // dialog does not reappear for another 30 days whichever button is pressed.
                    Settings.putLong("settings", "virtual-card-last-background-warning", System.currentTimeMillis())
                    Settings.putInt(0, "settings", "virtual-card-background-warning-required-counter")
                    Settings.putBoolean("settings", "virtual-card-background-warning-required", false)
                    Settings.putLong("settings", "virtual-card-last-background-check", System.currentTimeMillis())

                    val dialog = MessageDialog(requireContext(), 10)
                    backgroundWorkDialog = dialog
                    dialog.setCancelable(false)
                    backgroundWorkDialog?.setMessage(getString(R.string.virtualCardBackgroundWorkControlDialogMessage))
                    backgroundWorkDialog?.setPositiveButton(
                        getString(R.string.virtualCardHCESettingsDialogPositive),
                        VirtualCardClickListener(this, 6),
                        null
                    )
                    backgroundWorkDialog?.setNegativeButton(
                        getString(R.string.virtualCardHCESettingsDialogNegative),
                        VirtualCardClickListener(this, 7),
                        null
                    )
                    backgroundWorkDialog?.show()
                }
            }
        }

        // Registered after the initial setup, so card list updates reach the adapter through
        // PagerObserver code 11.
        vcardVM.cardsList.observe(viewLifecycleOwner, PagerObserver(this, 11))

        Logging.log("RESTORE", "CHECK $restoreCardId", false)
        // Only a non-empty id starts a restore; loading is shown first.
        if (!restoreCardId.isNullOrEmpty()) {
            Logging.log("RESTORE", restoreCardId.toString(), false)
            (activity as FastPayActivity).showLoading(false)
            vcardVM.restoreCard(restoreCardId)
        }

        val root = view.findViewById<View>(R.id.root)
        // The root layout gets a KeyboardLayoutListener tied to this fragment.
        root.addGlobalLayoutListenerUntilDetached(KeyboardLayoutListener(this, 6))
        return view
    }

    /**
     * The poll runnable reschedules itself forever and touches this view's image views. Removing
     * all its callbacks stops it before the views go away.
     */
    override fun onDestroyView() {
        nfcPollHandler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Dialogs live beyond the view, so they are dismissed only when the fragment itself ends.
     * Failures are ignored.
     */
    override fun onDestroy() {
        try { pendingDialog?.dismiss() } catch (ignored: Exception) { }
        try { backgroundWorkDialog?.dismiss() } catch (e: Exception) { }
        super.onDestroy()
    }

    /**
     * Repeats the adapter check on return to the screen, so a change made in system settings is
     * seen without waiting for the poll.
     */
    override fun onResume() {
        super.onResume()
        val nfcInSystemAvailable = try {
            val manager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            val nfcAdapter = manager.defaultAdapter
            nfcAdapter != null && nfcAdapter.isEnabled
        } catch (ignored: Exception) { false }
        try {
            // The off look is shown only when NFC has just gone off; coming back on re-enables
            // foreground dispatch and marks the reader active.
            if (!nfcInSystemAvailable && nfcActive) {
                nfcActive = false
                showNfcOff()
            } else if (nfcInSystemAvailable && !nfcActive) {
                try { MifareReader.NfcHelper.enableForegroundDispatch(requireActivity()) } catch (ignored: Exception) { }
                nfcActive = true
            }
        } catch (ignored: Exception) { }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FeatureFlags.saveFeatures()
        // A CardUpdateTask is queued on the main looper to run 2 s after the view exists.
        Handler(Looper.getMainLooper()).postDelayed(CardUpdateTask(this, 18), 2000L)
    }

    /**
     * Rebuilds buttons, logo, titles and warning text for the current card. The panel is first
     * stopped and slid down, and every path that shows a warning slides it up again.
     */
    fun updateActionButtons(isActivationCard: Boolean) {
        Logging.log("VIR_POS", "updateCheckButton start", false)
        // Stopping animations and sliding down first means each branch starts from a panel in
        // state 2 or 4. In both, slideWarningUp is allowed to post.
        cancelWarningAnim()
        slideWarningDown(false)

        // Activation cards show only the warning button and the blocked icon. Without NFC on the
        // device, both buttons are hidden.
        if (isActivationCard) {
            Logging.log("VIR_POS", "updateCheckButton card for activate", false)
            buttonBalance.visibility = View.VISIBLE
            buttonBalance.text = getString(R.string.virtualCardActivationButton)
            buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)

            buttonWarning.text = getString(R.string.virtualCardActivationButton)
            buttonWarning.setBackgroundResource(R.drawable.bg_warning_button)

            // The balance button's text and background are set as well, but it stays invisible;
            // only the warning button is offered.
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
            slideWarningUp()

            if (!App.isNfcAvailable) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
        } else {
            Logging.log("VIR_POS", "updateCheckButton default card", false)

            // The card is whatever onPageSelected last stored; a missing key gives "", which
            // matches no status.
            val cardId: String = App.getContext().getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SessionStore.regionGroup,
                    SessionStore.region
                ), Context.MODE_PRIVATE
            ).getString("virtual-card-selected", "")!!

            // return@block leaves the status branches early but still reaches the NFC availability
            // check after the block.
            run block@{
                // Only status 200 with a known card number takes the normal path. Status 200
                // without a number falls through to the block below, where the status switch shows
                // the status-required texts.
                if (vcardVM.getCardStatus(cardId) == 200) {
                    val number = vcardVM.cardsNumbersInfo.value?.get(cardId)?.number
                    if (!number.isNullOrEmpty()) {
                        Logging.log("STATE", "0", false)
                        buttonBalance.visibility = if (App.isNfcAvailable) View.VISIBLE else View.GONE

                        // A required status update, or a card that App reports as in use, both
                        // skip to the status-update-required section below.
                        if (!vcardVM.isStatusUpdateRequired(cardId)) {
                            // A failure to query the in-use flag counts as not in use.
                            val cardInUse = try {
                                App.isCardInUse(cardId)
                            } catch (e: Exception) {
                                false
                            }
                            if (!cardInUse) {
                                Logging.log("STATE", "2", false)
                                // An expired card offers the extend action through the warning
                                // button only.
                                if (vcardVM.getExpDateStatus(cardId) == VirtualCardExpDateStatus.EXPIRED) {
                                    buttonBalance.text = getString(R.string.virtualCardExtendButton)
                                    buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)

                                    buttonWarning.text = getString(R.string.virtualCardExtendButton)
                                    buttonWarning.setBackgroundResource(R.drawable.bg_warning_button)

                                    buttonBalance.visibility = View.INVISIBLE
                                    buttonWarning.visibility = if (App.isNfcAvailable) View.VISIBLE else View.GONE
                                    logoView.visibility = View.INVISIBLE
                                    cardStateDescription.visibility = View.INVISIBLE

                                    // getExpDate(...)!! or the date conversion may throw. The
                                    // panel is then slid down if it is up, and the buttons keep
                                    // the extend setup.
                                    try {
                                        warningMessageText.text = String.format(
                                            getString(R.string.virtualCardWarningExpired),
                                            DateUtils.convertDateFormat(
                                                vcardVM.getExpDate(cardId)!!,
                                                DateUtils.DatePatterns.SERVER_FULL,
                                                DateUtils.DatePatterns.APP_UP_TO_DAY
                                            )
                                        )

                                        staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcardblocked)
                                        staticStateLogo.visibility = View.VISIBLE

                                        cardStateWarningDescription.visibility = View.VISIBLE
                                        cardStateWarningDescription.text = getString(R.string.virtCardTitleExpiry)

                                        slideWarningUp()
                                    } catch (e: Exception) {
                                        // A failed date format leaves no warning text, so a
                                        // visible panel is slid down.
                                        if (warningCurrentState == 1) {
                                            slideWarningDown(false)
                                        }
                                    }
                                    return@block
                                }

                                // state OK
                                buttonBalance.text = getString(R.string.cardNumberBalanceButtonText)
                                // Normal state: the NFC logo and state description are shown and
                                // the warning views are hidden.
                                buttonBalance.setBackgroundResource(R.drawable.bg_button)

                                buttonWarning.text = getString(R.string.cardNumberBalanceButtonText)
                                buttonWarning.setBackgroundResource(R.drawable.bg_button)

                                logoView.visibility = View.VISIBLE
                                cardStateDescription.visibility = View.VISIBLE
                                staticStateLogo.visibility = View.INVISIBLE
                                cardStateWarningDescription.visibility = View.INVISIBLE

                                // A LIMITED expiry keeps the normal look but moves the action to
                                // the warning button and shows the expiry date in the panel.
                                if (vcardVM.getExpDateStatus(cardId) == VirtualCardExpDateStatus.LIMITED) {
                                    buttonBalance.visibility = View.INVISIBLE
                                    buttonWarning.visibility = if (App.isNfcAvailable) View.VISIBLE else View.GONE

                                    warningMessageText.text = String.format(
                                        getString(R.string.virtualCardWarningExpire),
                                        DateUtils.convertDateFormat(
                                            vcardVM.getExpDate(cardId)!!,
                                            DateUtils.DatePatterns.SERVER_FULL,
                                            DateUtils.DatePatterns.APP_UP_TO_DAY
                                        )
                                    )

                                    slideWarningUp()
                                    return@block
                                }
                                // No warning applies, so a panel that is up is slid down.
                                if (warningCurrentState == 1) {
                                    slideWarningDown(false)
                                }
                                return@block
                            }
                        }

                        // status update required
                        buttonBalance.text = getString(R.string.cardNumberBalanceButtonText)
                        // Both buttons stay hidden here. The panel text and title depend on
                        // whether the device has NFC: update now, or an online update.
                        buttonBalance.setBackgroundResource(R.drawable.bg_button)

                        buttonWarning.text = getString(R.string.cardNumberBalanceButtonText)
                        buttonWarning.setBackgroundResource(R.drawable.bg_button)

                        buttonBalance.visibility = View.INVISIBLE
                        buttonWarning.visibility = View.GONE
                        logoView.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE

                        warningMessageText.text = getString(
                            if (App.isNfcAvailable) R.string.virtualCardWarningStatusRequired
                            else R.string.virtualCardWarningOnlineStatusRequired
                        )

                        staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcard_expectation)
                        staticStateLogo.visibility = View.VISIBLE

                        cardStateWarningDescription.visibility = View.VISIBLE
                        cardStateWarningDescription.text = getString(
                            if (App.isNfcAvailable) R.string.virtCardTitleUpdateNow
                            else R.string.virtCardTitleOnlineUpdateRequired
                        )

                        slideWarningUp()
                        return@block
                    }
                }

                // card is pending, blocked or expired
                buttonBalance.visibility = View.INVISIBLE
                // The background is set for the warning look even though the button stays
                // invisible in this path.
                buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)
                logoView.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE

                // Example: status 1, a known number and a tariff whose extend price is 0 give the
                // free-extension message. The same status without a number gives the
                // issue-processing message.
                warningMessageText.text = when (vcardVM.getCardStatus(cardId)) {
                    -1, 0 -> {
                        val number = vcardVM.cardsNumbersInfo.value?.get(cardId)?.number
                        getString(
                            if (number.isNullOrEmpty()) R.string.virtualCardWarningWaitPayment
                            else R.string.virtualCardWarningExtendProcess
                        )
                    }

                    // The tariff id comes from cardNumbersToStatus. A missing id or a positive
                    // price gives the paid extension message.
                    1, 2 -> {
                        val number = vcardVM.cardsNumbersInfo.value?.get(cardId)?.number
                        if (!number.isNullOrEmpty()) {
                            val tariffId = vcardVM.cardNumbersToStatus.value?.get(cardId)
                            if (tariffId != null && vcardVM.getExtendPrice(tariffId) <= 0)
                                getString(R.string.virtualCardWarningExtendFreeProcess)
                            else
                                getString(R.string.virtualCardWarningExtendProcess)
                        } else {
                            getString(R.string.virtualCardWarningIssurProcessing)
                        }
                    }

                    -2, 3 -> String.format(
                        getString(R.string.virtualCardWarningFroze),
                        PriceFormatter.formatPrice(requireActivity(), FeatureFlags.getUnblockPrice())
                    )

                    else -> getString(
                        if (App.isNfcAvailable) R.string.virtualCardWarningStatusRequired
                        else R.string.virtualCardWarningOnlineStatusRequired
                    )
                }

                // Statuses -2 and 3 share the refresh icon; every other status uses the waiting
                // icon.
                staticStateLogo.setImageResource(
                    when (vcardVM.getCardStatus(cardId)) {
                        -2, 3 -> R.drawable.ic_virtcard_listcard_refresh
                        else -> R.drawable.ic_virtcard_listcard_expectation
                    }
                )
                staticStateLogo.visibility = View.VISIBLE

                cardStateWarningDescription.visibility = View.VISIBLE
                // Titles follow the same status groups as the message, except that -2 and 3 are
                // split into separate branches that return the same title.
                cardStateWarningDescription.text = when (vcardVM.getCardStatus(cardId)) {
                    -2 -> getString(R.string.virtCardTitleRenewCard)

                    -1, 0 -> getString(R.string.virtCardTitlePayWaiting)

                    1, 2 -> {
                        val number = vcardVM.cardsNumbersInfo.value?.get(cardId)?.number
                        if (!number.isNullOrEmpty()) {
                            val tariffId = vcardVM.cardNumbersToStatus.value?.get(cardId)
                            if (tariffId != null && vcardVM.getExtendPrice(tariffId) <= 0)
                                getString(R.string.virtCardTitleExtendProcess)
                            else
                                getString(R.string.virtCardTitlePayWaiting)
                        } else {
                            getString(R.string.virtCardTitleIssueCard)
                        }
                    }

                    // Status -2 was matched above, so this branch covers only 3.
                    3 -> getString(R.string.virtCardTitleRenewCard)

                    else -> getString(
                        if (App.isNfcAvailable) R.string.virtCardTitleUpdateNow
                        else R.string.virtCardTitleOnlineUpdateRequired
                    )
                }
                slideWarningUp()
            }

            // Applies to every branch above: without NFC hardware, neither button is offered.
            if (!App.isNfcAvailable) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
        }
    }

    /**
     * While the read animation is running, nothing changes here; the read animation's end callback
     * posts its own follow-up for state 0.
     */
    fun showNfcSearching() {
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
     * Unlike showNfcSearching, this shows and restarts the search animation even if another one is
     * running. The posted task runs after these visibility changes.
     */
    fun startNfcSearch() {
        nfcSearchImageView.post(CardUpdateTask(this, 20))

        // Search is shown and started before the other images are hidden; all of it happens in one
        // UI-thread pass, so the order is not visible.
        nfcSearchImageView.visibility = View.VISIBLE
        animNFCSearch.start()

        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE
    }

    /**
     * Does nothing when the panel is already in state 2. Otherwise it goes to state 4 during a 150
     * ms slide, and after 100 ms a UiActionRunnable receives showButton.
     */
    fun slideWarningDown(showButton: Boolean) {
        val state = warningCurrentState
        if (state != 2) {
            Logging.log("ANIM", "DOWNFAST | " + state, false)

            // Clears a state-3 panel and stops running animations before the new slide, so two
            // slides never overlap.
            cancelWarningAnim()
            // Set before the animation is loaded, so slideWarningUp sees 4 and may post right
            // away.
            warningCurrentState = 4

            val animation = AnimationUtils.loadAnimation(
                requireContext(),
                R.anim.warning_anim_slide_in_down
            )
            warningDownAnim = animation
            animation?.let { it.duration = 150 }

            // With no warning box, no animation runs, but the state stays 4 and the delayed
            // runnable is still posted.
            warningBox?.startAnimation(warningDownAnim)

            buttonWarning.visibility = View.GONE
            // The showButton flag reaches the UI through UiActionRunnable after 100 ms, not
            // immediately.
            Handler(Looper.getMainLooper()).postDelayed(UiActionRunnable(2, this, showButton), 100L)
        }
    }

    /**
     * Only a hidden panel (2) or one sliding down (4) may start a slide up; other states are
     * ignored.
     */
    fun slideWarningUp() {
        Logging.log("ANIM", "UP | " + warningCurrentState, false)
        val state = warningCurrentState
        if (state == 2 || state == 4) {
            // The delay equals slideWarningDown's delay. When updateActionButtons slides down and
            // then up, the down runnable was posted first and runs first, and this task follows
            // it.
            Handler(Looper.getMainLooper()).postDelayed(CardUpdateTask(this, 19), 100L)
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
