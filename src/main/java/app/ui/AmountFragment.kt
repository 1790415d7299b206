/*
 * Lets the user pick an amount for a card operation between the limits in the selected operation
 * item, using a text field and a seek bar that are kept in step. The bar maps progress in two
 * linear pieces: the first 75% runs from the minimum up to slopeFactor, and the rest runs from
 * there up to the maximum. progressForAmount is the inverse mapping and is used while the user
 * types. The flag isTrackingTouch decides which control drives the other, and the text watcher
 * detaches itself whenever it rewrites the field. Confirming stores the amount in kopecks in
 * viewModel.sectorId and moves on to payment selection.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import app.prefs.Logging
import app.ui2.TransportCardFragment
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.exp
import kotlin.math.roundToInt
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.ps55.omka.R

class AmountFragment : HiltFragmentNine() {
    private lateinit var cardName: TextView
    lateinit var amountEditText: EditText
    private lateinit var seekbar: AppCompatSeekBar
    private lateinit var amountDescription: TextView
    private lateinit var addText: TextView

    // limits of the amount in kopecks
    var minAmount = 0
    var maxAmount = 0
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. The bar writes into the text
     * field only while it is true, and the text watcher moves the bar only while it is false, so
     * the two never feed back into each other.
     */
    private var isTrackingTouch = false
    var hasPendingInput = false
    /**
     * The amount reached at 75% of the bar, in the same unit as minAmount / 100. onCreateView
     * recomputes it before any listener can fire.
     */
    private var slopeFactor = 2000f

    companion object {
        const val DEFAULT_PROGRESS = 0
        /**
         * Inverse of the bar mapping. Below slope the result is
         * threshold*(value-minValue)/(slope-minValue), so minValue gives 0 and slope gives
         * threshold. From slope up, the result follows the line from (slope, threshold) to
         * (maxValue, maxProgress). Example: maxProgress 10000, minValue 10, slope 499, value 254
         * gives 7500*244/489 ≈ 3742.
         */
        private fun progressForAmount(
            d: AmountFragment,
            minValue: Int,
            maxValue: Int,
            value: Int,
            maxProgress: Int
        ): Int {
            val maxProgressF = maxProgress.toFloat()
            // With the bar's max of 10000 this is 7500.
            val threshold = (maxProgressF * 0.75f).roundToInt()
            val slope = d.slopeFactor
            return if (value < slope) {
                (((threshold * minValue) - (threshold * value)) / (minValue - slope)).roundToInt()
            } else {
                ((maxProgressF * slope - threshold * maxValue - (maxProgress - threshold) * value) / (slope - maxValue)).roundToInt()
            }
        }
    }

    /**
     * Shared with the host activity. It supplies the card name, card number and operation limits,
     * and sectorId carries the chosen amount in kopecks out of this screen and back into it.
     */
    val viewModel: SharedCardInfoViewModel by activityViewModels()

    @SuppressLint("SetTextI18n", "DefaultLocale")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.fragment_amount, container, false)

        // cardName
        cardName = root.findViewById(R.id.cardName)
        // An empty name hides the view instead of showing a blank line.
        if (viewModel.cardName.isNotEmpty()) {
            cardName.text = viewModel.cardName
        } else cardName.visibility = View.GONE

        // cardNumber
        val cardNumberView = root.findViewById<TextView>(R.id.cardNumber)
        try {
            // Puts a space after every group of three characters, for example "123456789" becomes
            // "123 456 789 " with a trailing space. The !! calls below throw when no operation
            // item is selected.
            cardNumberView.text = viewModel.cardNumber.replace("...".toRegex(), "$0 ")
            minAmount = viewModel.operationItem!!.min
            maxAmount = viewModel.operationItem!!.max
        } catch (_: Exception) {
            try {
                // The selection is cleared before leaving so the card screen does not reopen with
                // it. If the activity is not a NewMainActivity, the cast throws and the
                // splash-or-card fallback runs instead. In either case onCreateView continues with
                // both limits still at 0.
                viewModel.lastCardId = null
                viewModel.operationItem = null
                viewModel.sectorId = null
                (requireActivity() as NewMainActivity).goToCardOrHome()
            } catch (_: Exception) {
                NewMainActivity.showSplashOrCard(requireActivity())
            }
        }

        // cardAmountNext
        val userLocale = Locale.US
        val formatPattern = "#.##"
        val symbols = DecimalFormatSymbols(userLocale)
        // The "#.##" pattern with US symbols always uses a dot and at most two fraction digits
        // with no trailing zeros: 12.5 becomes "12.5" and 10.0 becomes "10". This keeps the
        // field's text readable by toFloat.
        val formatter = DecimalFormat(formatPattern, symbols)
        // The range in kopecks times 0.001 is one tenth of the range in whole units. For example,
        // min 1000 and max 500000 give 499.
        slopeFactor = (maxAmount - minAmount) * 0.001f
        // If this falls below the minimum, the first piece of the bar would run downwards, so it
        // is raised to about 1.43 times the minimum. For example, min 50000 and max 100000 give
        // 50, which is below 500, so the value becomes 50000/70 ≈ 714.29.
        if (slopeFactor < (minAmount.toFloat() / 100f)) slopeFactor =
            minAmount.toFloat() / 70f
        amountDescription = root.findViewById(R.id.amountDescription)
        amountDescription.text = String.format(
            getString(R.string.amountFromTo),
            formatter.format(minAmount.toFloat() / 100f),
            formatter.format(maxAmount.toFloat() / 100f)
        ) + " \u20bd"
        addText = root.findViewById(R.id.addText)
        addText.text = getString(R.string.cardAmountNext)
        addText.setOnClickListener {
            try {
                // Commas become dots and whitespace is removed. This setText also runs the text
                // watcher, which may clamp the value to the maximum before the next line reads it.
                amountEditText.setText(
                    amountEditText.text.toString().replace(",", ".").replace("\\s".toRegex(), "")
                )
                val amountString = amountEditText.text.toString()
                if (amountString.isNotEmpty()) {
                    val amount = amountString.toFloat()
                    // The comparison is in kopecks. Out of range, only the description turns red
                    // and the screen stays.
                    if (amount * 100 < minAmount || amount * 100 > maxAmount) {
                        amountDescription.setTextColor(
                            ContextCompat.getColor(
                                App.AppState.context,
                                R.color.amountDescriptionErrorColor
                            )
                        )
                    } else {
                        // Rounded to whole kopecks, so "12.5" is stored as 1250.
                        viewModel.sectorId = (amountString.toFloat() * 100).roundToInt()
                        // In fast-pay mode the fragment sits directly in FastPayActivity;
                        // otherwise its parent must be a TransportCardFragment, or the cast
                        // throws.
                        if (App.isFastPayActive) {
                            (activity as FastPayActivity).goToSelectPaymentFragment(false)
                        } else {
                            (requireParentFragment() as TransportCardFragment).goToSelectPaymentFragment(false)
                        }
                    }
                }
            } catch (_: NumberFormatException) {
            }
        }
        seekbar = root.findViewById(R.id.seekbar)
        // Gives 10000 steps, which both mapping directions rely on through seekBar.max.
        seekbar.max = 10000
        if (viewModel.sectorId != null) {
            // Set before the listener is attached, so no callback fires here. The stored amount
            // written into the text at the end of onCreateView then recomputes the progress
            // through the watcher.
            seekbar.progress = viewModel.sectorId!! / 100
        } else seekbar.progress = DEFAULT_PROGRESS
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // These locals shadow the fields with whole-unit floats (kopecks / 100). The code
                // below, apart from minKopecks, uses them.
                val minAmount = minAmount.toFloat() / 100f
                val maxAmount = maxAmount.toFloat() / 100f
                fun getAmountDependsOnProgress(): Float {
                    val maxProgress = seekBar.max
                    var amount = 0.00F
                    Logging.logger.log(
                        "getAmountDependsOnProgress",
                        "min=$minAmount|max=$maxAmount|progress=$progress|maxProgress=$maxProgress",
                        false
                    )

                    // linear part up to 75% of the bar, reaching slopeFactor
                    fun set1parametry() {
                        // Example: min 10, slopeFactor 499, progress 3750 gives 10 + 3750*489/7500
                        // = 254.5. Progress 7500 gives exactly slopeFactor.
                        amount =
                            (minAmount + (progress.toFloat() * (slopeFactor - minAmount)) / (maxProgress.toFloat() * 0.75F))
                    }

                    // remaining part from slopeFactor up to the maximal amount
                    fun set2parametry() {
                        // This is the line through (0.75*max progress, slopeFactor) and (max
                        // progress, maxAmount), so progress 7500 gives slopeFactor and progress
                        // 10000 gives maxAmount. Both pieces agree at the 75% boundary.
                        amount =
                            (slopeFactor * maxProgress.toFloat() - maxProgress.toFloat() * 0.75F * maxAmount - (slopeFactor - maxAmount) * progress.toFloat()) / (maxProgress.toFloat() - maxProgress.toFloat() * 0.75F)
                    }
                    Logging.logger.log(
                        "EXP",
                        exp((progress / maxProgress).toDouble()).toString(),
                        false
                    )
                    if (progress.toFloat() < maxProgress.toFloat() * 0.75F) {
                        set1parametry()
                    } else {
                        set2parametry()
                    }
                    Logging.logger.log("AMOUNT_TEST", "NEW PROGRESS = $amount", false)
                    return amount
                }
                val newprogress = getAmountDependsOnProgress()
                // snap the amount to a step derived from the minimal amount
                val minKopecks = this@AmountFragment.minAmount
                val d = minAmount
                // A minimum of 0 gives slopeFactor/100. A minimum of at least 1000 kopecks is
                // divided by itself rounded down to whole thousands, so 2500 gives 1.25 and 25000
                // gives 1.0. A smaller minimum gives minimum/100, so 500 gives 5.0.
                val sectExact = if (d == 0.0F) slopeFactor / 100f else if (minKopecks / 1000 > 0) minKopecks.toFloat() / ((minKopecks / 1000) * 1000f) else (minKopecks.toFloat() / 100f)
                val sect = if (sectExact == 0.0F) 100.0F else sectExact
                // The division is not floored, so sumFin comes back as newprogress (up to float
                // rounding). When newprogress is 0, it becomes one sect instead.
                val sumFin: Float = ((newprogress / sect) + if ((newprogress / sect) == 0.0F) 1.0F else 0.0F) * sect
                var dexact = 1.0F
                // An amount within one sect of the minimum snaps to the minimum, and one within
                // one sect of the maximum snaps to the maximum. Otherwise toInt drops the
                // fraction: 254.5 with sect 1 becomes 254. The clamps below keep the result within
                // the limits.
                if (newprogress - sect <= 0.0F) {
                    dexact = d
                } else if (newprogress + sect >= maxAmount) {
                    dexact = maxAmount
                } else if (sumFin.toInt() > 0) {
                    dexact = sumFin.toInt().toFloat()
                } else if (maxAmount - d < 1.0F) {
                    dexact = if (sumFin > d) maxAmount else d
                }
                dexact = if (dexact < d) d else dexact
                dexact = if (dexact > maxAmount) maxAmount else dexact
                // Every progress change re-enables the button and resets the colour, including
                // changes the text watcher makes.
                addText.visibility = View.VISIBLE
                amountDescription.setTextColor(
                    ContextCompat.getColor(
                        App.AppState.context,
                        R.color.amountDescriptionDefaultColor
                    )
                )
                // Text is written only during a drag. The watcher ignores it while isTrackingTouch
                // is true, so the bar is not moved again.
                if (isTrackingTouch) {
                    amountEditText.text.clear()
                    amountEditText.append(formatter.format(dexact))
                }
            }

            @SuppressLint("DefaultLocale")
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTrackingTouch = true
            }

            @SuppressLint("DefaultLocale")
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isTrackingTouch = false
            }
        })
        // For the length filter below: a maximum of 500000 kopecks allows the seven characters of
        // "500000.", and a maximum under 100 allows 4.
        amountEditText = root.findViewById(R.id.paymentEditText)
        // limit the input length by the number of digits of the maximal amount
        amountEditText.filters += InputFilter.LengthFilter(
            if (maxAmount >= 100) (maxAmount.toString() + ".").length
            else 4
        )
        // Set before the watcher is attached, so the initial minimum is not validated.
        amountEditText.setText(formatter.format(minAmount.toFloat() / 100f))
        amountEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The done action hides the keyboard and returns true to consume the event; other
                // actions fall through.
                val imm = v
                    .context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                true
            } else false
        }
        amountEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Splits the typed text into whole and fraction parts to get an amount in kopecks,
                // then updates the bar, button and colour and rewrites the field with the
                // normalised text.
                try {
                    // keep only the first decimal point
                    var r = s.toString().replace(",", ".")
                    // Any later dots are dropped: "1.2.3" becomes "1.23".
                    while (r.indexOf(".") != r.lastIndexOf(".")) r =
                        r.substring(0, r.indexOf(".") + 1) + (r.substring(r.indexOf(".") + 1).replace(".", ""))
                    val String_firstpart: String
                    if (r.contains(".")) {
                        // A lone dot becomes empty text, which counts as 0 below.
                        if (r.length == 1) {
                            r = ""
                        }
                    }
                    var String_secondpart = "00"
                    val amt: String
                    if (r.contains(".")) {
                        // at most two digits after the point
                        r = if (r.indexOf(".") < r.length - 1) {
                            // More than two digits after the dot are cut off, so "3.456" becomes
                            // "3.45". A single digit is padded, so "3.4" gives a fraction part of
                            // "40".
                            if (r.indexOf(".") < r.length - 3) r = r.substring(
                                0,
                                r.indexOf(".") + 3
                            )
                            String_secondpart = r.substring(r.indexOf(".") + 1)
                            if (String_secondpart.length > 2) String_secondpart =
                                String_secondpart.substring(0, 2) else if (String_secondpart.length == 1) String_secondpart += "0"
                            r
                        } else {
                            r
                        }
                        amt = r
                        // A leading dot gives "0" as the whole part, so ".5" becomes 50 kopecks.
                        String_firstpart =
                            if (r.indexOf(".") > 0) r.substring(0, r.indexOf(".")) else "0"
                    } else {
                        amt = r
                        String_firstpart = r
                    }
                    // amount in kopecks
                    val correctnumber = "$String_firstpart$String_secondpart"
                    // Example values for correctnumber: "12.5" gives "1250", "12." gives "1200",
                    // "7" gives "700", and empty text gives "00", which is 0. All of this runs
                    // only when the user types, not during a drag.
                    if (!isTrackingTouch) {

                        // At or above the maximum, both the text and the bar snap to the maximum.
                        // The watcher is removed around setText so its own change does not
                        // re-enter it.
                        if (correctnumber.toInt() >= maxAmount) {
                            addText.visibility = View.VISIBLE
                            amountDescription.setTextColor(
                                ContextCompat.getColor(
                                    App.AppState.context,
                                    R.color.amountDescriptionDefaultColor
                                )
                            )
                            seekbar.progress = seekbar.max
                            amountEditText.removeTextChangedListener(this)
                            amountEditText.setText(formatter.format(maxAmount.toFloat() / 100f))
                            amountEditText.setSelection(amountEditText.length())
                            amountEditText.addTextChangedListener(this)
                        } else {
                            // Below the minimum, the normalised text is kept, but the button is
                            // hidden and the description turns red. The bar is not moved.
                            if (correctnumber.toInt() < minAmount) {
                                addText.visibility = View.INVISIBLE
                                amountDescription.setTextColor(
                                    ContextCompat.getColor(
                                        App.AppState.context,
                                        R.color.amountDescriptionErrorColor
                                    )
                                )
                                amountEditText.removeTextChangedListener(this)
                                amountEditText.setText(amt)
                                // The cursor is restored after the rewrite. After a deletion it
                                // goes to start, or to 0 when start is less than before. After an
                                // insertion it goes to start+count, capped at the text length.
                                // Negative values put it at the end.
                                if (start >= 0 && count >= 0 && before >= 0) {
                                    if (before > 0) {
                                        if (start - before >= 0) {
                                            amountEditText.setSelection(start)
                                        } else {
                                            amountEditText.setSelection(0)
                                        }
                                    } else {
                                        if (start + count <= amountEditText.length()) {
                                            amountEditText.setSelection(start + count)
                                        } else {
                                            amountEditText.setSelection(amountEditText.length())
                                        }
                                    }
                                } else {
                                    amountEditText.setSelection(amountEditText.length())
                                }
                                amountEditText.addTextChangedListener(this)
                            } else {
                                // Integer division passes whole units and drops kopecks, so 1250
                                // is passed as 12.
                                seekbar.progress =
                                    progressForAmount(
                                        this@AmountFragment,
                                        minAmount / 100,
                                        maxAmount / 100,
                                        correctnumber.toInt() / 100,
                                        seekbar.max
                                    )
                                addText.visibility = View.VISIBLE
                                amountDescription.setTextColor(
                                    ContextCompat.getColor(
                                        App.AppState.context,
                                        R.color.amountDescriptionDefaultColor
                                    )
                                )
                                amountEditText.removeTextChangedListener(this)
                                amountEditText.setText(amt)
                                if (start >= 0 && count >= 0 && before >= 0) {
                                    if (before > 0) {
                                        if (start - before >= 0) {
                                            amountEditText.setSelection(start)
                                        } else {
                                            amountEditText.setSelection(0)
                                        }
                                    } else {
                                        if (start + count <= amountEditText.length()) {
                                            amountEditText.setSelection(start + count)
                                        } else {
                                            amountEditText.setSelection(amountEditText.length())
                                        }
                                    }
                                } else {
                                    amountEditText.setSelection(amountEditText.length())
                                }
                                amountEditText.addTextChangedListener(this)
                            }
                        }
                    }
                } catch (_: NumberFormatException) { if (!isTrackingTouch) {
                    // Reached when correctnumber is not an Int, for example when it contains
                    // letters or too many digits. The button is hidden and the description turns
                    // red. Any other exception is swallowed, leaving the typed text as it is.
                    addText.visibility = View.INVISIBLE
                    amountDescription.setTextColor(
                        ContextCompat.getColor(
                            App.AppState.context,
                            R.color.amountDescriptionErrorColor
                        )
                    )
                } }
                catch (_: Exception) {}
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        setHasOptionsMenu(true)
        try {
            // Focuses the field and opens the keyboard; failures here are ignored.
            amountEditText.requestFocus()
            val imm = requireActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY)
        } catch (_: Exception) {}
        try {
            // Writing a stored amount runs the attached watcher, which sets the bar's progress,
            // the button and the colour from it.
            if (viewModel.sectorId != null) {
                amountEditText.setText(formatter.format(viewModel.sectorId!!.toFloat() / 100f))
            }
        } catch (_: Exception) {}
        return root
    }
}
