/*
 * Shows a three-minute payment wait screen with the card's name and number, the operation number,
 * an animated timer image and a countdown. While the countdown runs, the inner WaitingTimer asks
 * the shared SharedCardInfoViewModel to re-check the operation status, and it checks once more
 * when time runs out. The timer is created in onCreateView and cancelled in onDestroyView.
 */
package app.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.ui2.ClickDispatcher
import app.ui2.TransportCardFragment
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.ps55.omka.R

class PayWaitingFragment : InjectedFragmentU() {
    companion object {
        @JvmField val flag: Int = 0
    }

    lateinit var cardName: TextView
    lateinit var timerView: TextView
    lateinit var description: TextView
    lateinit var timerImage: ImageView
    /**
     * Null before onCreateView and after onDestroyView; cancelTimer handles both cases.
     */
    var timer: WaitingTimer? = null
    lateinit var animTimer: AnimatedVectorDrawableCompat
    /**
     * The view model is scoped to the activity, so this fragment reads card data that other
     * screens of the same activity put there.
     */
    val viewModel: SharedCardInfoViewModel by createViewModelLazy(
        SharedCardInfoViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelCreationExtras },
        { requireActivity().defaultViewModelProviderFactory })

    /**
     * Any exception thrown while cancelling is ignored, so teardown goes on.
     */
    fun cancelTimer () {
        try {
            timer?.cancel()
        }
        catch (_:  Exception) { }
    }

    override fun onCreateView (inflater: LayoutInflater, container:  ViewGroup?,  savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.fragment_pay_waiting, container, false)
        cardName = root.findViewById(R.id.cardName)
        // An empty card name hides the field rather than showing a blank line.
        if (viewModel.cardName.length > 0) {
            cardName.setText(viewModel.cardName)
        }
        else {
            cardName.setVisibility(View.GONE)
        }
        description = root.findViewById(R.id.descriptionText)
        timerImage = root.findViewById(R.id.terminalImage)
        (root.findViewById(R.id.cardNumber) as TextView).setText(
            Pattern.compile("...").matcher(viewModel.cardNumber).replaceAll("$0 "))
        (root.findViewById(R.id.waitingOperation) as TextView).setText(
            try {
                // If there is no created operation, the !! throws and the field is set to an empty
                // string.
                String.format(getString(R.string.operationNumber), viewModel.createdOperation!!.id.toString())
            }
            catch (_: Exception) {
                ""
            })
        root.findViewById<TextView>(R.id.closeButton)
            .setOnClickListener(ClickDispatcher(target = this, kind = 10))
        animTimer = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_timer)!!
        timerImage.setImageDrawable(animTimer)
        timerView = root.findViewById(R.id.waitingTimer)
        timer = WaitingTimer().also {
            it.start()
        }
        animTimer.start()
        // Which host hides the loading indicator depends on App.isFastPayActive, and the cast
        // fails if the actual host is a different type.
        if (App.isFastPayActive) (requireActivity() as FastPayActivity).hideLoading()
        else (requireParentFragment() as TransportCardFragment).handleLoadingEnd()
        return root
    }

    /**
     * The timer is stopped before the view is destroyed, so no later tick or finish writes to
     * these text views or starts another status check.
     */
    override fun onDestroyView () {
        cancelTimer()
        timer = null
        super.onDestroyView()
    }

    inner class WaitingTimer : CountDownTimer(180000L, 1000L) {
        private var counter = 14L
        /**
         * Each step has its own try, so the final status check still runs if updating the text
         * fails.
         */
        override fun onFinish () {
            try {
                timerView.setText("0:00")
                description.setText(getString(R.string.payWaitingDescriptionMore))
            }
            catch (_: Exception) { }
            try {
                viewModel.checkCreatedOperationStatus()
            }
            catch (_: Exception) { }
        }

        /**
         * The counter starts at 14 and drops after each match. The first check happens once less
         * than 180000 ms remain (179000/12000 = 14), the next below 168000, and so on, about 15
         * checks in all. Minutes within the hour and seconds within the minute are then shown, so
         * 125000 ms displays as "2:05".
         */
        override fun onTick (millisUntilFinished: Long) {
            // re-check the operation status every 12 seconds
            if (millisUntilFinished / 12000L == counter) {
                --counter
                viewModel.checkCreatedOperationStatus()
            }
            timerView.setText(
                String.format("%01d:%02d",
                    (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                            - TimeUnit.MINUTES.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))),
                    (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))))
        }
    }
}
