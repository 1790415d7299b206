/*
 * Shows a screen that asks the user to hold a card to the phone, driving a set of looping vector
 * animations from an integer state and reacting when NFC is switched on or off. onCreateView reads
 * the card number and an optional timeout from an activity-scoped view model, binds each LiveData
 * of the attach view model to a CardInfoObserver2, wires the views and drawables, and registers
 * callbacks whose end handlers choose the next step from currentState. setState moves between the
 * states, while a 500 ms poll and onResume call disableNfc or re-enable foreground dispatch.
 * onDestroyView stops the countdown and the poll, and the fragment must sit inside a
 * TransportCardFragment.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.app.viewModels
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.prefs.DeviceInfo
import app.prefs.MifareReader
import app.ui2.TransportCardFragment
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.ps55.omka.R
import java.util.concurrent.TimeUnit

/**
 * Has four states held in currentState: INITIAL_STATE 0, STATE_READ 1, STATE_ERROR -2 and
 * STATE_DISABLED -1. Each animation callback below looks at currentState when it fires, so the
 * next animation step follows whatever state is current at that moment.
 */
class AttachCardFragment() : InjectedFragmentN() {
    /** Opened from a scan intent: its extras become the fragment arguments. */
    constructor(extras: Bundle) : this() { arguments = extras }

    /**
     * Scoped to this fragment through viewModels(), so it is created anew for each instance of
     * this fragment. The JvmName renames the generated getter so it does not clash on the JVM with
     * the explicit getAttachCardViewModel() function below.
     */
    @get:JvmName("getAttachCardViewModelValue") private val attachCardViewModel: AttachCardFragmentViewModel by viewModels()

    /**
     * Stored in the activity's ViewModelStore, so every fragment of the same activity gets the
     * same instance. The JvmName avoids a JVM signature clash with getSharedCardViewModel().
     */
    @get:JvmName("getSharedCardViewModelValue") private val sharedCardViewModel: SharedCardInfoViewModel by createViewModelLazy(
        SharedCardInfoViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelCreationExtras },
        { requireActivity().defaultViewModelProviderFactory }
    )

    /**
     * Also scoped to the activity. It is first read in onAttach, where requireActivity() already
     * returns the host activity.
     */
    val favoriteCardsViewModel: FavoriteCardsViewModel by createViewModelLazy(
        FavoriteCardsViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelCreationExtras },
        { requireActivity().defaultViewModelProviderFactory }
    )

    fun getSharedCardViewModel(): SharedCardInfoViewModel {
        return sharedCardViewModel
    }

    fun getAttachCardViewModel(): AttachCardFragmentViewModel {
        return attachCardViewModel
    }

    /**
     * Copied from the shared view model each time the view is created.
     */
    var cardNumber: String? = null
    /**
     * Stays null when the shared operation is missing. Its null or non-null value decides whether
     * the countdown runs and whether setState posts its extra timeout steps 6, 9, 13 and 4.
     */
    private var timeoutSeconds: Int? = null

    lateinit var phoneInImageView: ImageView
    lateinit var phoneInX2ImageView: ImageView
    lateinit var phoneOutImageView: ImageView
    lateinit var phoneReadImageView: ImageView
    lateinit var phoneErrorImageView: ImageView
    lateinit var phoneDisableImageView: ImageView
    lateinit var waveSlowImageView: ImageView
    lateinit var waveFastImageView: ImageView
    lateinit var animCardIn: AnimatedVectorDrawableCompat
    lateinit var animCardInX2: AnimatedVectorDrawableCompat
    lateinit var animCardOut: AnimatedVectorDrawableCompat
    lateinit var animWaveSlow: AnimatedVectorDrawableCompat
    lateinit var animWaveFast: AnimatedVectorDrawableCompat
    lateinit var animCardRead: AnimatedVectorDrawableCompat
    lateinit var animCardError: AnimatedVectorDrawableCompat
    lateinit var animCardDisable: AnimatedVectorDrawableCompat
    lateinit var timerView: TextView

    lateinit var logoTitleView: TextView
    lateinit var logoDescriptionView: TextView
    lateinit var warningText: TextView
    var waveRunning = false

    /**
     * The card-in, card-x2 and read animations set this to false when they start, and the card-out
     * animation sets it back to true.
     */
    var cardAnimating = true
    /**
     * True while NFC is believed to be on. The poll and onResume compare it with the adapter's
     * real state, so each on/off change is handled only once.
     */
    private var nfcActive = true
    private val STATE_DISABLED = -1
    val STATE_ERROR = -2
    private val STATE_READ = 1
    /**
     * Starts at INITIAL_STATE. Because of that, a setState(INITIAL_STATE) call before any change
     * returns early, which is why onCreateView calls startCardWaves directly.
     */
    var currentState = INITIAL_STATE
    var lastState = -21
    /**
     * Created only when timeoutSeconds is set, and cancelled and cleared in onDestroyView.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Kept so onDestroyView can remove the repeating poll.
     */
    private var nfcPollHandler: Handler? = null
    /** Set by the parent on the first back press; a second press within 3 s leaves the screen. */
    var exitPending = false

    /**
     * Does nothing while any of the read, in, x2 or out card animations is running, so a new out
     * animation is never laid over one in progress. Otherwise it starts the slow wave if neither
     * wave is running, shows only the out image and starts the out animation. That animation's
     * callbacks carry the loop on from there.
     */
    private fun finishCardAnimation() {
        if (!animCardRead.isRunning
            && !animCardInX2.isRunning
            && !animCardIn.isRunning
            && !animCardOut.isRunning
        ) {
            if (!animWaveSlow.isRunning
                && !animWaveFast.isRunning
            ) {
                waveSlowImageView.visibility = View.VISIBLE
                animWaveSlow.start()
            }

            phoneOutImageView.visibility = View.VISIBLE
            phoneInImageView.visibility = View.INVISIBLE
            phoneInX2ImageView.visibility = View.INVISIBLE
            phoneReadImageView.visibility = View.INVISIBLE
            phoneErrorImageView.visibility = View.INVISIBLE
            phoneDisableImageView.visibility = View.INVISIBLE
            animCardOut.start()
        }
    }

    /**
     * Starts the intro sequence: posts step 15, starts the slow wave and shows the card-in image.
     * The card-in animation's end callback then decides what comes next from currentState.
     */
    private fun startCardWaves() {
        phoneInImageView.post(NfcStepRunnable(this, 15))
        waveSlowImageView.visibility = View.VISIBLE
        animWaveSlow.start()

        phoneInImageView.visibility = View.VISIBLE
        animCardIn.start()

        // do not start x2/out animation for waves
        waveFastImageView.visibility = View.INVISIBLE
        phoneOutImageView.visibility = View.INVISIBLE
        phoneInX2ImageView.visibility = View.INVISIBLE
        phoneReadImageView.visibility = View.INVISIBLE
        phoneErrorImageView.visibility = View.INVISIBLE
        phoneDisableImageView.visibility = View.INVISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No view tree exists before the inflate below, so the lateinit views are still unassigned
        // at this point.
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.fragment_attach_card, container, false)

        cardNumber = sharedCardViewModel.cardNumber

        // If the operation LiveData has no value, the !! throws, the exception is caught, and
        // timeoutSeconds keeps its earlier value (null on a new instance), so the screen runs
        // without a countdown.
        try {
            timeoutSeconds = sharedCardViewModel.operation.value!!.timeout
        } catch (e: Exception) {
        }

        // Each observer gets the fragment plus an index from 0 to 6 for the source it watches.
        // LiveData delivers values only once viewLifecycleOwner is at least started, which comes
        // after onCreateView has assigned the views below.
        attachCardViewModel.cardData.observe(viewLifecycleOwner, CardInfoObserver2(this, 0))
        attachCardViewModel.attachResult.observe(viewLifecycleOwner, CardInfoObserver2(this, 1))
        attachCardViewModel.sectorInfos.observe(viewLifecycleOwner, CardInfoObserver2(this, 2))
        attachCardViewModel.paymethods.observe(viewLifecycleOwner, CardInfoObserver2(this, 3))
        attachCardViewModel.checkResults.observe(viewLifecycleOwner, CardInfoObserver2(this, 4))
        attachCardViewModel.selectedSector.observe(viewLifecycleOwner, CardInfoObserver2(this, 5))
        attachCardViewModel.progress.observe(viewLifecycleOwner, CardInfoObserver2(this, 6))

        timerView = layout.findViewById(R.id.timer) as TextView
        warningText = layout.findViewById(R.id.warningText) as TextView
        if (timeoutSeconds != null) {
            // Ticks once a second for timeoutSeconds seconds. For example, 90 gives a 90000 ms
            // timer.
            countDownTimer = object : CountDownTimer(timeoutSeconds!! * 1000L, 1000) {
                // When time runs out it switches the host to its home tab. If the host is not a
                // NewMainActivity, or the fragment is detached, the exception is swallowed.
                override fun onFinish() {
                    try {
                        (activity as NewMainActivity).selectHomeTab()
                    } catch (e: Exception) {
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Uses h:m:s only when at least one hour is left. For example, 3725000 ms
                    // gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so it shows "01:02:05".
                    if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) > 0) {
                        timerView.setText(
                            String.format(
                                "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                        TimeUnit.HOURS.toMinutes(
                                            TimeUnit.MILLISECONDS.toHours(
                                                millisUntilFinished
                                            )
                                        ),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(
                                                millisUntilFinished
                                            )
                                        )
                            )
                        )
                    } else {
                        // This branch runs only when whole hours are 0, so the minutes part is
                        // just the total minutes. For example, 125000 ms gives 2 min and 125 - 120
                        // = 5 s, so it shows "02:05".
                        timerView.setText(
                            String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                        TimeUnit.MINUTES.toMinutes(
                                            TimeUnit.MILLISECONDS.toHours(
                                                millisUntilFinished
                                            )
                                        ),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(
                                                millisUntilFinished
                                            )
                                        )
                            )
                        )
                    }
                }
            }
        }

        // With no timeout, the timer is removed from the layout with GONE, while the warning is
        // only hidden with INVISIBLE and so still keeps its space.
        if (timeoutSeconds != null) {
            countDownTimer?.start()
        } else {
            timerView.visibility = View.GONE
            warningText.visibility = View.INVISIBLE
        }

        waveSlowImageView = layout.findViewById(R.id.wave) as ImageView
        waveFastImageView = layout.findViewById(R.id.waveFast) as ImageView
        phoneReadImageView = layout.findViewById(R.id.phoneRead) as ImageView
        phoneInImageView = layout.findViewById(R.id.phoneIn) as ImageView
        phoneInX2ImageView = layout.findViewById(R.id.phoneInX2) as ImageView
        phoneOutImageView = layout.findViewById(R.id.phoneOut) as ImageView
        phoneErrorImageView = layout.findViewById(R.id.phoneError) as ImageView
        phoneDisableImageView = layout.findViewById(R.id.phoneDisable) as ImageView
        logoTitleView = layout.findViewById(R.id.logoTitle) as TextView
        logoDescriptionView = layout.findViewById(R.id.logoDescription) as TextView

        // The !! means a missing or unparsable drawable resource fails view creation right here.
        animCardIn = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_in)!!
        animCardInX2 = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_in_x2)!!
        animCardOut = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_out)!!
        animCardError = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_cross)!!
        animCardRead = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_blink)!!
        animCardDisable = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_off)!!
        animWaveSlow = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_wave_slow)!!
        animWaveFast = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_wave_fast)!!

        // Each ImageView gets its own drawable instance, so starting or stopping one animation
        // leaves the others alone.
        waveSlowImageView.setImageDrawable(animWaveSlow)
        waveFastImageView.setImageDrawable(animWaveFast)

        phoneInImageView.setImageDrawable(animCardIn)
        phoneInX2ImageView.setImageDrawable(animCardInX2)
        phoneOutImageView.setImageDrawable(animCardOut)
        phoneReadImageView.setImageDrawable(animCardRead)
        phoneErrorImageView.setImageDrawable(animCardError)
        phoneDisableImageView.setImageDrawable(animCardDisable)

        // Everything starts hidden, and startCardWaves or disableNfc at the end of this method
        // reveals the right pieces.
        waveSlowImageView.visibility = View.INVISIBLE
        waveFastImageView.visibility = View.INVISIBLE

        phoneInImageView.visibility = View.INVISIBLE
        phoneInX2ImageView.visibility = View.INVISIBLE
        phoneOutImageView.visibility = View.INVISIBLE
        phoneReadImageView.visibility = View.INVISIBLE
        phoneErrorImageView.visibility = View.INVISIBLE
        phoneDisableImageView.visibility = View.INVISIBLE

        animWaveSlow.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                // Runnable 10 is posted after each slow-wave pass while waiting or in error, and
                // 11 while in read. In the disabled state the end is ignored.
                if (currentState == INITIAL_STATE || currentState == STATE_ERROR) {
                    waveSlowImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 10))
                } else if (currentState == STATE_READ) {
                    waveSlowImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 11))
                }
            }
        })
        animWaveFast.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                // The fast wave follows the same rule with step runnables 17 and 18.
                if (currentState == INITIAL_STATE || currentState == STATE_ERROR) {
                    waveFastImageView.post(NfcStepRunnable(this@AttachCardFragment, 17))
                } else if (currentState == STATE_READ) {
                    waveFastImageView.post(NfcStepRunnable(this@AttachCardFragment, 18))
                }
            }
        })

        // This is the only callback that checks for STATE_DISABLED. It posts 19 while NFC is still
        // off and 20 once the state has left disabled.
        animCardDisable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                phoneDisableImageView.post(NfcStepRunnable(this@AttachCardFragment, 21))
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_DISABLED) {
                    phoneDisableImageView.post(NfcStepRunnable(this@AttachCardFragment, 19))
                } else {
                    phoneDisableImageView.post(NfcStepRunnable(this@AttachCardFragment, 20))
                }
            }
        })

        // In the waiting state the next step, 22, comes after a 2000 ms delay. Read and error
        // continue at once with 23 and 24.
        animCardIn.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                cardAnimating = false
                phoneInImageView.post { }
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == INITIAL_STATE) {
                    phoneInImageView.postDelayed(NfcStepRunnable(this@AttachCardFragment, 22), 2000)
                } else if (currentState == STATE_READ) {
                    phoneInImageView.post(NfcStepRunnable(this@AttachCardFragment, 23))
                } else if (currentState == STATE_ERROR) {
                    phoneInImageView.post(NfcStepRunnable(this@AttachCardFragment, 24))
                }
            }
        })
        // Sets cardAnimating back to true and posts 25 at the start. On end it picks 26, 27 or 28
        // by state. The 0 ms postDelayed still queues 26 behind work already posted.
        animCardOut.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                cardAnimating = true
                phoneOutImageView.post(NfcStepRunnable(this@AttachCardFragment, 25))
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == INITIAL_STATE) {
                    phoneOutImageView.postDelayed(NfcStepRunnable(this@AttachCardFragment, 26), 0)
                } else if (currentState == STATE_READ) {
                    phoneOutImageView.post(
                        NfcStepRunnable(
                            this@AttachCardFragment,
                            27
                        )
                    )
                } else if (currentState == STATE_ERROR) {
                    phoneOutImageView.post(
                        NfcStepRunnable(
                            this@AttachCardFragment,
                            28
                        )
                    )
                }
            }
        })
        // Same pattern as card-in, but the read and error branches post NfcAnimationRunnable codes
        // 0 and 1 instead of step runnables.
        animCardInX2.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                cardAnimating = false
                phoneInX2ImageView.post { }
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == INITIAL_STATE) {
                    phoneInX2ImageView.post(NfcStepRunnable(this@AttachCardFragment, 29))
                } else if (currentState == STATE_READ) {
                    phoneInX2ImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 0))
                } else if (currentState == STATE_ERROR) {
                    phoneInX2ImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 1))
                }
            }
        })

        // Posts animation code 2 on start, and one of 3, 4 or 5 by state when it ends.
        animCardRead.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                cardAnimating = false
                phoneReadImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 2))
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == INITIAL_STATE) {
                    phoneReadImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 3))
                } else if (currentState == STATE_READ) {
                    phoneReadImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 4))
                } else if (currentState == STATE_ERROR) {
                    phoneReadImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 5))
                }
            }
        })

        // Posts code 9 at the start. If the state is still error when it ends, it waits 3000 ms
        // before posting 8, while the waiting and read states post 6 and 7 at once.
        animCardError.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                cardAnimating = false
                phoneReadImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 9))
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == INITIAL_STATE) {
                    phoneErrorImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 6))
                } else if (currentState == STATE_READ) {
                    phoneErrorImageView.post(NfcAnimationRunnable(this@AttachCardFragment, 7))
                } else if (currentState == STATE_ERROR) {
                    phoneErrorImageView.postDelayed(NfcAnimationRunnable(this@AttachCardFragment, 8), 3000)
                }
            }
        })
        // polls the NFC adapter state every 500 ms
        val handler = Handler()
        // Kept in a field so onDestroyView can remove every pending post of this poll at once.
        nfcPollHandler = handler
        // This poll keeps posting itself until its callbacks are removed when the view is
        // destroyed.
        handler.postDelayed(object : Runnable {
            override fun run() {
                var enabled: Boolean
                // If the first check throws, the poll only reschedules and skips this round.
                try {
                    enabled = DeviceInfo.isNfcEnabled()
                } catch (e: Exception) {
                    handler.postDelayed(this, 500)
                    return
                }
                try {
                    // Acts only on a change. When NFC is turned off while active it calls
                    // disableNfc. When it is turned back on it re-enables foreground dispatch,
                    // marks NFC active and returns to INITIAL_STATE. Errors from re-enabling are
                    // ignored, so the state still resets.
                    if (!enabled && nfcActive) {
                        nfcActive = false
                        disableNfc()
                    } else if (DeviceInfo.isNfcEnabled() && !nfcActive) {
                        try {
                            MifareReader.tag
                            MifareReader.NfcHelper.enableForegroundDispatch(activity!!)
                        } catch (e: Exception) {
                        }
                        nfcActive = true
                        setState(INITIAL_STATE)
                    }
                } catch (ignored: Exception) {
                }
                // Reschedules itself after each run, including runs that threw, so the poll keeps
                // going until onDestroyView.
                handler.postDelayed(this, 500)
            }
        }, 500L)
        // A device without an NFC adapter, or a lookup that throws, counts as NFC off.
        var nfcEnabled = false
        try {
            val nfcManager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            val adapter: NfcAdapter? = nfcManager.defaultAdapter
            nfcEnabled = adapter?.isEnabled ?: false
        } catch (e: Exception) {
        }
        // Calls startCardWaves directly rather than setState(INITIAL_STATE), because currentState
        // already equals INITIAL_STATE and setState would return without doing anything.
        if (nfcEnabled) {
            startCardWaves()
        } else {
            disableNfc()
        }

        // Throws ClassCastException unless the parent fragment is a TransportCardFragment.
        // handleLoadingEnd is called only after all views and callbacks are set up.
        val parent = getParentFragment() as TransportCardFragment
        parent.handleLoadingEnd()

        return layout
    }

    /**
     * Clears nfcActive before the state change, so the poll and onResume treat a later adapter-on
     * reading as a re-enable.
     */
    fun disableNfc() {
        nfcActive = false
        setState(STATE_DISABLED)
    }

    /**
     * Setting the current state again does nothing. Any value other than the four states is
     * ignored, and even currentState is left as it is. Each branch posts its view setup steps
     * first; where it starts animations here, it assigns currentState beforehand so their
     * callbacks already see the new state.
     */
    fun setState(state: Int) {
        if (currentState == state) {
            return
        }

        // The source state picks the path: from error, a card-out pass; from read, a card-out pass
        // and stopping the disable and read animations; from disabled, the full intro again
        // through startCardWaves.
        if (state == INITIAL_STATE) {
            phoneInImageView.post(NfcStepRunnable(this, 0))

            if (timeoutSeconds != null) {
                phoneInImageView.post(NfcStepRunnable(this, 6))
            }

            phoneErrorImageView.post(NfcStepRunnable(this, 7))

            if (currentState == STATE_ERROR) {
                currentState = state
                finishCardAnimation()
            } else if (currentState == STATE_READ) {
                currentState = state
                finishCardAnimation()
                if (animCardDisable.isRunning) {
                    animCardDisable.stop()
                }
                if (animCardRead.isRunning) {
                    animCardRead.stop()
                }
            } else {
                currentState = state
                startCardWaves()
                if (animCardDisable.isRunning) {
                    animCardDisable.stop()
                }
                if (animCardRead.isRunning) {
                    animCardRead.stop()
                }
            }
        } else if (state == STATE_READ) {
            // Only STATE_ERROR and INITIAL_STATE move on to read. From STATE_DISABLED the posts 8
            // and 9 still go out, but currentState is kept.
            phoneReadImageView.post(NfcStepRunnable(this, 8))

            if (timeoutSeconds != null) {
                phoneReadImageView.post(NfcStepRunnable(this, 9))
            }

            if (currentState == STATE_ERROR) {
                currentState = state
                phoneErrorImageView.post(NfcStepRunnable(this, 10))
            } else if (currentState == INITIAL_STATE) {
                currentState = state
                // While the card is sliding in or out, step 11 is skipped. The running animation's
                // end callback then finds STATE_READ and continues from there.
                if (!animCardOut.isRunning && !animCardIn.isRunning && !animCardInX2.isRunning) {
                    phoneOutImageView.post(NfcStepRunnable(this, 11))
                }
            }
        } else if (state == STATE_ERROR) {
            // Always switches to error, whatever the previous state. Step 14 is posted only if the
            // disable animation is still running, and step 1 only if the read animation is.
            phoneErrorImageView.post(NfcStepRunnable(this, 12))

            if (timeoutSeconds != null) {
                phoneErrorImageView.post(NfcStepRunnable(this, 13))
            }

            if (animCardDisable.isRunning) {
                phoneDisableImageView.post(NfcStepRunnable(this, 14))
            }

            currentState = state

            if (animCardRead.isRunning) {
                phoneReadImageView.post(NfcStepRunnable(this, 1))
            }
            // As with read, step 2 is posted only when no card in, x2 or out animation is running.
            // Otherwise the end callback of that animation takes the error branch.
            if (!animCardOut.isRunning && !animCardIn.isRunning && !animCardInX2.isRunning) {
                phoneErrorImageView.post(NfcStepRunnable(this, 2))
            }
        } else if (state == STATE_DISABLED) {
            // Steps 3 and 4 are posted before the state changes, and step 5 after it.
            phoneDisableImageView.post(NfcStepRunnable(this, 3))

            if (timeoutSeconds != null) {
                phoneDisableImageView.post(NfcStepRunnable(this, 4))
            }
            currentState = state
            phoneDisableImageView.post(NfcStepRunnable(this, 5))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The favorites model belongs to the activity, so this update runs on that shared instance
        // whenever this fragment attaches.
        favoriteCardsViewModel.updateFavoriteCardsList(false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        // Cancelling stops onFinish from switching tabs after this view is gone.
        countDownTimer?.cancel()
        countDownTimer = null
        // A null token removes every pending callback and message on this handler, which ends the
        // self-posting NFC poll.
        nfcPollHandler?.removeCallbacksAndMessages(null)
        nfcPollHandler = null
        super.onDestroyView()
    }

    /**
     * Checks the adapter again when the screen comes back, because the user may have toggled NFC
     * while it was hidden.
     */
    override fun onResume() {
        super.onResume()

        var nfcEnabled = false
        try {
            val nfcManager = App.getContext().getSystemService(Context.NFC_SERVICE) as NfcManager
            val adapter: NfcAdapter? = nfcManager.defaultAdapter
            nfcEnabled = adapter?.isEnabled ?: false
        } catch (e: Exception) {
        }

        try {
            // Going off calls disableNfc. Coming back on re-enables foreground dispatch and sets
            // the flag only; setState is not called here, so the state is left unchanged.
            if (nfcActive && !nfcEnabled) {
                nfcActive = false
                disableNfc()
            } else if (nfcEnabled && !nfcActive) {
                try {
                    MifareReader.tag
                    MifareReader.NfcHelper.enableForegroundDispatch(requireActivity())
                } catch (e: Exception) {
                }
                nfcActive = true
            }
        } catch (ignored: Exception) {
        }
    }

    companion object {
        /**
         * A public constant, so code outside the fragment can compare with currentState or pass it
         * to setState. The other states are private or instance fields.
         */
        const val INITIAL_STATE = 0
    }
}
