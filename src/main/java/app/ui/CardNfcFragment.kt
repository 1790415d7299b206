/*
 * Runs the card-reading screen. It inflates a layout of stacked phone and card images, each
 * holding an animated vector drawable, and moves between idle, read, error and NFC-disabled states
 * through setState. The start and end callbacks of each animation read currentState and post
 * follow-up runnables, so when one animation ends, the state in force at that moment picks the
 * next one. A main-looper watchdog polls the NFC adapter, and onResume repeats its check, to
 * switch between the disabled and idle states. onCreateView must run before setState,
 * showWaveState or showNfcWaiting, because the lateinit views and drawables those methods use are
 * set there.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.nfc.NfcManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.prefs.DeviceInfo
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.MifareReader
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.ps55.omka.R

/**
 * The optional intent passed to the constructor is handled once, on the first view creation. Every
 * state method touches the views and drawables bound in onCreateView. Calling one of them before
 * that throws UninitializedPropertyAccessException, as Kotlin does for any unset lateinit
 * property.
 */
class CardNfcFragment(val initialIntent: Intent? = null) : PlaceholderFragment() {
    companion object {
        /**
         * Idle is the only state in the companion object. The other states are instance values
         * with the same meaning, compared against currentState.
         */
        const val STATE_IDLE = 0
    }

    val STATE_READ = 1
    val STATE_DISABLED = -1
    val STATE_ERROR = -2
    val STATE_UNKNOWN = -21

    /**
     * Starts at 0, which equals STATE_IDLE. Because of this, a first setState(STATE_IDLE) returns
     * at once without starting any animation.
     */
    var currentState = 0
    var lastState = STATE_UNKNOWN
    /**
     * This flag is true while the fragment treats NFC dispatch as active. The watchdog and
     * onResume act only when it disagrees with the adapter's real enabled state, so each on or off
     * change is handled once.
     */
    var initialIntentHandled = false
    /**
     * Set false when the card-in, card-in-x2, read or error animation starts, and true when the
     * card-out animation starts.
     */
    var cardAnimating = true
    /**
     * Kept on the instance, so a view recreated from the same fragment does not replay the
     * constructor intent.
     */
    private var initialIntentConsumed = false
    /**
     * Holds the watchdog handler only while a view exists, so onDestroyView can cancel its
     * polling.
     */
    private var viewWatchdogHandler: Handler? = null

    lateinit var operationMessageFrame: FrameLayout
    lateinit var operationMessageText: TextView
    lateinit var logoTitleView: TextView
    lateinit var logoDescriptionView: TextView
    lateinit var numberWarning: TextView

    lateinit var numberButton: Button
    lateinit var animCardIn: AnimatedVectorDrawableCompat
    lateinit var animCardInX2: AnimatedVectorDrawableCompat
    lateinit var animCardOut: AnimatedVectorDrawableCompat
    lateinit var animCardError: AnimatedVectorDrawableCompat
    lateinit var animCardRead: AnimatedVectorDrawableCompat
    lateinit var animCardDisable: AnimatedVectorDrawableCompat
    lateinit var animWaveSlow: AnimatedVectorDrawableCompat
    lateinit var animWaveFast: AnimatedVectorDrawableCompat
    lateinit var waveSlowImageView: ImageView
    lateinit var waveFastImageView: ImageView
    lateinit var phoneInImageView: ImageView
    lateinit var phoneInX2ImageView: ImageView
    lateinit var phoneOutImageView: ImageView
    lateinit var phoneReadImageView: ImageView
    lateinit var phoneErrorImageView: ImageView
    lateinit var phoneDisableImageView: ImageView

    /**
     * The JvmName keeps this delegated property's getter from sharing a JVM signature with the
     * public getCardNfcViewModel() function below.
     */
    @get:JvmName("getCardNfcViewModelValue") private val cardNfcViewModel by viewModels<CardNfcFragmentViewModel>()
    /**
     * Scoped to the activity, so the card info is shared with other fragments of the same
     * activity. It is reset on every new intent in handleIntent.
     */
    @get:JvmName("getSharedCardInfoViewModelValue") private val sharedCardInfoViewModel by activityViewModels<SharedCardInfoViewModel>()
    val favoriteCardsViewModel by activityViewModels<FavoriteCardsViewModel>()

    /**
     * Starting as true means the first watchdog pass with NFC on does nothing, while a pass with
     * NFC off goes to onNfcDisabled.
     */
    init {
        initialIntentHandled = true
    }

    /**
     * Every runnable posted here runs only after this method returns, when it is called on the
     * main thread. So those runnables and any animation callbacks see the new currentState. For
     * example, after the watchdog has disabled NFC, a call with 0 while currentState is -1 skips
     * the ERROR and READ branches. It sets idle, calls showNfcWaiting, and stops the disable and
     * read animations if they are running.
     */
    fun setState(state: Int) {
        if (currentState == state) return
        if (state == STATE_IDLE) {
            phoneInImageView.post(NfcUiUpdater(this, 0))
            phoneErrorImageView.post(NfcUiUpdater(this, 2))
            // Leaving the error or read state plays the card-out sequence through showWaveState.
            // Coming from disabled or the initial state plays the card-in sequence instead.
            if (currentState == STATE_ERROR) {
                currentState = state
                showWaveState()
            } else {
                if (currentState == STATE_READ) {
                    currentState = state
                    showWaveState()
                } else {
                    currentState = state
                    showNfcWaiting()
                }
                // The disable and read animations are stopped only when idle is not entered from
                // the error state.
                if (animCardDisable.isRunning) {
                    animCardDisable.stop()
                }
                if (animCardRead.isRunning) {
                    animCardRead.stop()
                }
            }
        } else if (state == STATE_READ) {
            // Only the error and idle states move to read. From STATE_DISABLED, currentState is
            // left as it is, and only the update with code 3 is posted.
            phoneReadImageView.post(NfcUiUpdater(this, 3))
            if (currentState == STATE_ERROR) {
                currentState = state
                phoneErrorImageView.post(NfcUiUpdater(this, 4))
            } else if (currentState == STATE_IDLE) {
                currentState = state
                // When a card in or out animation is still running, no update is posted here. The
                // end callback of that animation sees STATE_READ and posts its own follow-up
                // instead.
                if (!animCardOut.isRunning && !animCardIn.isRunning && !animCardInX2.isRunning) {
                    phoneOutImageView.post(NfcUiUpdater(this, 5))
                }
            }
        } else if (state == STATE_ERROR) {
            // Error is entered from any other state. The disable and read animations are each
            // followed up only when they are running at that moment.
            phoneErrorImageView.post(NfcUiUpdater(this, 6))
            if (animCardDisable.isRunning) {
                phoneDisableImageView.post(NfcUiUpdater(this, 7))
            }
            currentState = state
            if (animCardRead.isRunning) {
                phoneReadImageView.post(NfcUiUpdater(this, 8))
            }

            if (!animCardOut.isRunning && !animCardIn.isRunning && !animCardInX2.isRunning) {
                phoneErrorImageView.post(NfcUiUpdater(this, 9))
            }
        } else if (state == STATE_DISABLED) {
            // Both updates are posted around the state change, but they run after it, so both see
            // STATE_DISABLED.
            phoneDisableImageView.post(NfcUiUpdater(this, 10))
            currentState = state
            phoneDisableImageView.post(NfcUiUpdater(this, 1))
        }
    }

    fun getSharedCardInfoViewModel(): SharedCardInfoViewModel {
        return sharedCardInfoViewModel
    }

    fun getCardNfcViewModel(): CardNfcFragmentViewModel {
        return cardNfcViewModel
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Refreshes the activity-scoped favorites list each time the fragment attaches, before its
        // view is built.
        favoriteCardsViewModel.updateFavoriteCardsList(false)
    }

    /** A tap on the ready-operation notice hides it; the card is written on this screen. */
    fun openWaitingOperation(operationId: Int?) {
        operationMessageFrame.visibility = View.GONE
    }

    fun handleIntent(intent: Intent) {
        // The shared card info is cleared before the view model processes the intent, so stale
        // data from an earlier card is not mixed with the new read.
        getSharedCardInfoViewModel().reset()
        getCardNfcViewModel().handleIntent(intent)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val nfcView = inflater.inflate(R.layout.fragment_card_nfc, container, false)
        operationMessageFrame = nfcView.findViewById(R.id.operationMessageFrame)
        operationMessageText = nfcView.findViewById(R.id.operationMessageText)

        // Each observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed. A recreated view therefore registers fresh observers without stacking
        // duplicates. The number given to CardInfoObserver tells the handlers apart.
        getCardNfcViewModel()
                .isCardPurchase
                .observe(viewLifecycleOwner, CardInfoObserver(this, 0))
        getCardNfcViewModel()
                .message
                .observe(viewLifecycleOwner, CardInfoObserver(this, 1))
        getCardNfcViewModel().attachResult.observe(viewLifecycleOwner, CardInfoObserver(this, 2))
        getCardNfcViewModel()
                .cardData
                .observe(viewLifecycleOwner, CardInfoObserver(this, 3))
        favoriteCardsViewModel.cards.observe(viewLifecycleOwner, CardInfoObserver(this, 4))
        getCardNfcViewModel()
                .sectorInfos
                .observe(viewLifecycleOwner, CardInfoObserver(this, 5))
        getCardNfcViewModel()
                .paymethods
                .observe(viewLifecycleOwner, CardInfoObserver(this, 6))
        getCardNfcViewModel()
                .checkResults
                .observe(viewLifecycleOwner, CardInfoObserver(this, 7))
        getCardNfcViewModel()
                .selectedSector
                .observe(viewLifecycleOwner, CardInfoObserver(this, 8))
        getCardNfcViewModel()
                .progress
                .observe(viewLifecycleOwner, CardInfoObserver(this, 9))

        val bt = nfcView.findViewById<FrameLayout>(R.id.closeNotificationFrame)
        bt.setOnClickListener(ActionClickListener(this, 0))
        waveSlowImageView = nfcView.findViewById(R.id.wave)
        waveFastImageView = nfcView.findViewById(R.id.waveFast)
        phoneReadImageView = nfcView.findViewById(R.id.phoneRead)
        phoneInImageView = nfcView.findViewById(R.id.phoneIn)
        phoneInX2ImageView = nfcView.findViewById(R.id.phoneInX2)
        phoneOutImageView = nfcView.findViewById(R.id.phoneOut)
        phoneErrorImageView = nfcView.findViewById(R.id.phoneError)
        phoneDisableImageView = nfcView.findViewById(R.id.phoneDisable)
        logoTitleView = nfcView.findViewById(R.id.logoTitle)
        logoDescriptionView = nfcView.findViewById(R.id.logoDescription)
        numberWarning = nfcView.findViewById(R.id.warningText)
        numberButton = nfcView.findViewById(R.id.buttonCardNumber)
        numberButton.setOnClickListener(ActionClickListener(this, 1))
        // The button and its warning share one flag. INVISIBLE keeps their layout space, so the
        // screen does not shift when the flag is off.
        numberButton.setVisibility(if (FeatureFlags.hasCardMode0()) View.VISIBLE else View.INVISIBLE)
        numberWarning.setVisibility(if (FeatureFlags.hasCardMode0()) View.VISIBLE else View.INVISIBLE)

        // The non-null assertion makes a failed drawable inflation throw here, before any callback
        // is registered.
        animCardIn = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_in)!!
        animCardInX2 = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_in_x2)!!
        animCardOut = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_out)!!
        animCardError = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_cross)!!
        animCardRead = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_blink)!!
        animCardDisable = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_off)!!
        animWaveSlow = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_wave_slow)!!
        animWaveFast = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_wave_fast)!!
        waveSlowImageView.setImageDrawable(animWaveSlow)
        waveFastImageView.setImageDrawable(animWaveFast)
        phoneInImageView.setImageDrawable(animCardIn)
        phoneInX2ImageView.setImageDrawable(animCardInX2)
        phoneOutImageView.setImageDrawable(animCardOut)
        phoneReadImageView.setImageDrawable(animCardRead)
        phoneErrorImageView.setImageDrawable(animCardError)
        phoneDisableImageView.setImageDrawable(animCardDisable)
        // Every image starts hidden. The NFC check below then chooses between the waiting
        // animation and the disabled state.
        waveSlowImageView.setVisibility(View.INVISIBLE)
        waveFastImageView.setVisibility(View.INVISIBLE)
        phoneInImageView.setVisibility(View.INVISIBLE)
        phoneInX2ImageView.setVisibility(View.INVISIBLE)
        phoneOutImageView.setVisibility(View.INVISIBLE)
        phoneReadImageView.setVisibility(View.INVISIBLE)
        phoneErrorImageView.setVisibility(View.INVISIBLE)
        phoneDisableImageView.setVisibility(View.INVISIBLE)
        animWaveSlow.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        // When the wave ends in idle or error, code 12 is posted, and in read,
                        // code 13. In STATE_DISABLED nothing is posted, so the wave does not
                        // continue from here.
                        if (currentState == STATE_IDLE || currentState == STATE_ERROR) {
                            waveSlowImageView.post(NfcUiUpdater(this@CardNfcFragment, 12))
                        } else {
                            if (currentState == STATE_READ) {
                                waveSlowImageView.post(NfcUiUpdater(this@CardNfcFragment, 13))
                            }
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                    }
                })
        animWaveFast.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        if (currentState == STATE_IDLE || currentState == STATE_ERROR) {
                            waveFastImageView.post(NfcUiUpdater(this@CardNfcFragment, 14))
                        } else {
                            if (currentState == STATE_READ) {
                                waveFastImageView.post(NfcUiUpdater(this@CardNfcFragment, 15))
                            }
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                    }
                })
        animCardDisable.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        // At the end, the posted update depends on whether NFC is still disabled.
                        // This lets the disable animation end differently if the state changed
                        // while it played.
                        if (currentState == STATE_DISABLED) {
                            phoneDisableImageView.post(NfcUiUpdater(this@CardNfcFragment, 16))
                        } else {
                            phoneDisableImageView.post(NfcUiUpdater(this@CardNfcFragment, 17))
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                        phoneDisableImageView.post(NfcUiUpdater(this@CardNfcFragment, 18))
                    }
                })
        animCardIn.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        // In idle, the follow-up after the card-in animation waits 2000 ms. In
                        // read or error it is posted at once, and in STATE_DISABLED nothing
                        // follows.
                        if (currentState == STATE_IDLE) {
                            phoneInImageView.postDelayed(NfcUiUpdater(this@CardNfcFragment, 19), 2000L)
                        } else if (currentState == STATE_READ) {
                            phoneInImageView.post(NfcUiUpdater(this@CardNfcFragment, 20))
                        } else if (currentState == STATE_ERROR) {
                            phoneInImageView.post(NfcUiUpdater(this@CardNfcFragment, 21))
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                        phoneInImageView.post { }
                        cardAnimating = false
                    }
                })
        animCardOut.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        if (currentState == STATE_IDLE) {
                            // After the card-out animation ends, a follow-up is posted only in
                            // idle, read or error, and each state gets its own code.
                            phoneOutImageView.postDelayed(NfcUiUpdater(this@CardNfcFragment, 22), 0L)
                        } else if (currentState == STATE_READ) {
                            phoneOutImageView.post(NfcUiUpdater(this@CardNfcFragment, 23))
                        } else if (currentState == STATE_ERROR) {
                            phoneOutImageView.post(NfcUiUpdater(this@CardNfcFragment, 24))
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                        cardAnimating = true
                        phoneOutImageView.post(NfcUiUpdater(this@CardNfcFragment, 25))
                    }
                })
        animCardInX2.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        // Card-in-x2 follows the same pattern as card-in, except that the idle
                        // follow-up is not delayed.
                        if (currentState == STATE_IDLE) {
                            phoneInX2ImageView.post(NfcUiUpdater(this@CardNfcFragment, 26))
                        } else if (currentState == STATE_READ) {
                            phoneInX2ImageView.post(NfcUiUpdater(this@CardNfcFragment, 27))
                        } else if (currentState == STATE_ERROR) {
                            phoneInX2ImageView.post(NfcUiUpdater(this@CardNfcFragment, 28))
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                        phoneInX2ImageView.post { }
                        cardAnimating = false
                    }
                })
        animCardRead.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        // While the state stays read, the read animation hands over to
                        // CardAnimationRunnable code 0. If an error arrived meanwhile, it hands
                        // over to code 1 instead.
                        if (currentState == STATE_IDLE) {
                            phoneReadImageView.post(NfcUiUpdater(this@CardNfcFragment, 29))
                        } else if (currentState == STATE_READ) {
                            phoneReadImageView.post(CardAnimationRunnable(this@CardNfcFragment, 0))
                        } else if (currentState == STATE_ERROR) {
                            phoneReadImageView.post(CardAnimationRunnable(this@CardNfcFragment, 1))
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                        phoneReadImageView.post(CardAnimationRunnable(this@CardNfcFragment, 2))
                        cardAnimating = false
                    }
                })
        animCardError.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        if (currentState == STATE_IDLE) {
                            phoneErrorImageView.post(CardAnimationRunnable(this@CardNfcFragment, 3))
                        } else if (currentState == STATE_READ) {
                            phoneErrorImageView.post(CardAnimationRunnable(this@CardNfcFragment, 4))
                        } else if (currentState == STATE_ERROR) {
                            // Only the error state waits 3000 ms before its follow-up, which holds
                            // the error animation on screen for that long.
                            phoneErrorImageView.postDelayed(CardAnimationRunnable(this@CardNfcFragment, 5), 3000L)
                        }
                    }

                    override fun onAnimationStart(drawable: Drawable?) {
                        super.onAnimationStart(drawable)
                        phoneReadImageView.post(CardAnimationRunnable(this@CardNfcFragment, 6))
                        cardAnimating = false
                    }
                })
        // Polls the NFC adapter every 500 ms and switches between the disabled and idle states.
        val watchdogHandler = Handler(Looper.getMainLooper())
        // Stored so that onDestroyView can remove the polling runnable along with anything else
        // posted to this handler.
        viewWatchdogHandler = watchdogHandler
        val watchdogRunnable: Runnable =
                object : Runnable {
                    override fun run() {
                        var nfcEnabled: Boolean
                        // If reading the NFC state throws, the pass is skipped and retried after
                        // 500 ms, and no state is changed.
                        try {
                            nfcEnabled = DeviceInfo.isNfcEnabled()
                        } catch (e: Exception) {
                            watchdogHandler.postDelayed(this, 500L)
                            return
                        }
                        try {
                            // Turning NFC off while the flag is true clears it and enters
                            // STATE_DISABLED. Once NFC is back on, the flag is false, so dispatch
                            // is re-enabled, the flag is set, and setState(0) plays the card-in
                            // sequence.
                            if (!nfcEnabled && initialIntentHandled) {
                                initialIntentHandled = false
                                onNfcDisabled()
                            } else if (DeviceInfo.isNfcEnabled() && !initialIntentHandled) {
                                try {
                                    // Requiring the activity throws while the fragment is
                                    // detached. That failure is swallowed, and the flag and state
                                    // still switch to idle.
                                    MifareReader.NfcHelper.enableForegroundDispatch(activity!!)
                                } catch (ex: Exception) {}
                                initialIntentHandled = true
                                setState(STATE_IDLE)
                            }
                        } catch (e: Exception) {}
                        // The runnable always reschedules itself. It is removed from the handler
                        // when the view is destroyed.
                        watchdogHandler.postDelayed(this, 500L)
                    }
                }
        // A zero delay puts the first check on the main looper's queue, so it runs after
        // onCreateView returns.
        watchdogHandler.postDelayed(watchdogRunnable, 0L)
        // needWifi is true only when a default NFC adapter exists and reports itself enabled. A
        // missing adapter, or an exception from the lookup, leaves it false and shows the disabled
        // state.
        var needWifi = false
        try {
            val adapter =
                    (App.state.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager)
                            .getDefaultAdapter()
            if (adapter != null) {
                needWifi = adapter.isEnabled()
            }
        } catch (e: Exception) {}
        if (needWifi) {
            showNfcWaiting()
        } else {
            onNfcDisabled()
        }
        (activity as NewMainActivity).loadingEnd()
        ((requireParentFragment() as TransportCardFragment).handleLoadingEnd())
        setHasOptionsMenu(true)
        // An intent passed to the constructor is handled the first time the view is created, which
        // clears the shared card info first.
        if (initialIntent != null && !initialIntentConsumed) {
            // The flag is set before handling, so a throw inside handleIntent still stops the
            // intent from being replayed on the next view creation.
            initialIntentConsumed = true
            handleIntent(initialIntent)
        }
        return nfcView
    }

    override fun onDestroyView() {
        // A null token removes every callback and message from this handler, which only the
        // watchdog uses. Nulling the field makes a second call harmless.
        viewWatchdogHandler?.removeCallbacksAndMessages(null)
        viewWatchdogHandler = null
        super.onDestroyView()
    }

    fun onNfcDisabled() {
        // Clearing the flag lets the next watchdog pass, or onResume, re-enable dispatch once the
        // adapter reports NFC as on.
        initialIntentHandled = false
        setState(STATE_DISABLED)
    }

    override fun onResume() {
        super.onResume()
        // This uses the same adapter lookup as onCreateView. A missing adapter, or a failed
        // lookup, counts as disabled.
        var needWifi = false
        try {
            val adapter =
                    (App.state.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager)
                            .getDefaultAdapter()
            if (adapter != null) {
                needWifi = adapter.isEnabled()
            }
        } catch (e: Exception) {}
        try {
            // This repeats the watchdog's check on resume so the UI reacts at once instead of
            // waiting for the next 500 ms poll. Here dispatch is re-enabled and the state returns
            // to idle, as the watchdog does.
            if (!needWifi && initialIntentHandled) {
                initialIntentHandled = false
                onNfcDisabled()
            } else if (needWifi && !initialIntentHandled) {
                try {
                    MifareReader.NfcHelper.enableForegroundDispatch(requireActivity())
                } catch (e: Exception) {}
                initialIntentHandled = true
                setState(STATE_IDLE)
            }
        } catch (e: Exception) {}
    }

    override fun onPause() {
        super.onPause()
    }

    fun showWaveState() {
        // While any card animation runs, nothing changes here. The end callback of that animation
        // reads currentState and continues the sequence instead.
        if (animCardRead.isRunning) return
        if (animCardInX2.isRunning) return
        if (animCardIn.isRunning) return
        if (animCardOut.isRunning) return
        // The slow wave is started only when neither wave is running, so a wave already on screen
        // is not restarted.
        if (!animWaveSlow.isRunning && !animWaveFast.isRunning) {
            waveSlowImageView.setVisibility(View.VISIBLE)
            animWaveSlow.start()
        }
        phoneOutImageView.setVisibility(View.VISIBLE)
        phoneInImageView.setVisibility(View.INVISIBLE)
        phoneInX2ImageView.setVisibility(View.INVISIBLE)
        phoneReadImageView.setVisibility(View.INVISIBLE)
        phoneErrorImageView.setVisibility(View.INVISIBLE)
        phoneDisableImageView.setVisibility(View.INVISIBLE)
        animCardOut.start()
    }

    /**
     * Unlike showWaveState, this does not wait for running animations. It restarts the slow wave
     * and card-in animations at once and hides every other phone image.
     */
    fun showNfcWaiting() {
        phoneInImageView.post(NfcUiUpdater(this, 11))
        waveSlowImageView.setVisibility(View.VISIBLE)
        animWaveSlow.start()
        phoneInImageView.setVisibility(View.VISIBLE)
        animCardIn.start()
        waveFastImageView.setVisibility(View.INVISIBLE)
        phoneOutImageView.setVisibility(View.INVISIBLE)
        phoneInX2ImageView.setVisibility(View.INVISIBLE)
        phoneReadImageView.setVisibility(View.INVISIBLE)
        phoneErrorImageView.setVisibility(View.INVISIBLE)
        phoneDisableImageView.setVisibility(View.INVISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireParentFragment() as TransportCardFragment
        Logging.log("Notification", "CheckInTC", false)
        val activity = (app.requireActivity() as NewMainActivity)

        try {
            Logging.log("Notification", "CheckInActivity", false)
            Logging.log("Intent EXTRAS", "CheckInActivity", false)
            // The notice is shown only when the activity intent carries a "number" extra and the
            // app has started. The extra is removed afterwards, so the same intent does not show
            // the notice again.
            if (activity.getIntent().hasExtra("number") && App.isStarted) {
                var oid: Int
                val tmp = activity.getIntent().getStringExtra("oid")
                // oid may arrive as a string or an int extra. For example, "42" gives 42, while a
                // missing or empty string falls back to the int extra, with a default of -1. A
                // negative result is passed on as null.
                oid =
                        if (tmp == null || tmp.length == 0) {
                            activity.getIntent().getIntExtra("oid", -1)
                        } else {
                            // A non-numeric string makes toInt throw. The outer catch then skips
                            // the notice, and the "number" extra stays in the intent.
                            tmp.toInt()
                        }

                val title = activity.getIntent().getStringExtra("number")!!
                activity.showWaitingOperationNotification(title, if (oid < 0) null else oid)
                activity.getIntent().removeExtra("number")
            }
        } catch (e: Exception) {}

        try {
            // The review dialog needs an active navigation selection and the idle state. If NFC
            // was off in onCreateView, onNfcDisabled has already set currentState to -1, so no
            // dialog is shown.
            if ((requireActivity() as NewMainActivity).isNavSelectionActive() &&
                            this.currentState == 0) {
                (requireActivity() as NewMainActivity).maybeShowReviewDialog()
            }
        } catch (e: Exception) {}
    }
}
