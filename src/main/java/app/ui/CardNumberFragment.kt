/*
 * Shows a card-number entry screen that keeps typed digits grouped in threes, fits the font to the
 * field width, and shows an error message built from the allowed card lengths. The edit text's
 * watcher regroups the text and fixes the cursor on each change, then passes the raw field text to
 * the card-number view model. That view model, the shared activity view models and the favorites
 * list report back through LiveData observers bound to the view lifecycle. A global-layout
 * listener scrolls to the focused field when the root view shrinks, and the toolbar's home item
 * and the keyboard's Done action hide the soft keyboard.
 */
package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.ps55.omka.R
import app.prefs.FeatureFlags

class CardNumberFragment : PlaceholderFragment() {
    val cardNumberViewModel: CardNumberFragmentViewModel by viewModels()
    val sharedCardInfoViewModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()

    var favoriteCards: List<FavoriteCardItem> = emptyList()

    lateinit var scrollView: ScrollView
    lateinit var loadIndicator: View
    lateinit var rootView: View
    lateinit var cardBody: CardView
    private lateinit var cardNumberInputLayout: TextInputLayout
    lateinit var cardNumberEditText: TextInputEditText
    lateinit var cardsPagerAdapter: FavoriteCardsBottomSheet
    lateinit var imageAction: ImageView
    lateinit var imageBalance: ImageView
    lateinit var favoriteList: LinearLayout
    private lateinit var buttonBalance: Button
    lateinit var buttonBalanceFrame: LinearLayout

    var pendingCheck = false

    /**
     * Runs on the fragment's lifecycle scope and clears pendingCheck. With
     * FeatureFlags.cardNumbers [10, 16], "10, 16" becomes "10 or 16" (using the localized
     * R.string.or) and goes into R.string.numberLengthError. With no configured lengths, the
     * empty-number message is used instead. Passing false removes the error and disables the error
     * slot.
     */
    fun showCardNumberError(error: Boolean) {
        lifecycleScope.launch {
            pendingCheck = false

            val errorText = if (FeatureFlags.cardNumbers.isNotEmpty()) {
                val allowedNumbers = FeatureFlags.cardNumbers.joinToString(", ").trim()
                    .replace(",", " ${getString(R.string.or).trim()}").trim()
                String.format(getString(R.string.numberLengthError), allowedNumbers)
            } else {
                getString(R.string.numberEmptyError)
            }
            cardNumberInputLayout.error = if (error) { errorText } else { null }
            cardNumberInputLayout.isErrorEnabled = error
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Asks for the favorite-cards list as soon as the fragment attaches, so the list can be
        // loaded before the view exists.
        favoriteCardsViewModel.updateFavoriteCardsList(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Сброс состояния
        virtualCardViewModel.restoreInProgress = false

        // The host must be a NewMainActivity, because its rootViewHeight sizes the favorites
        // bottom sheet; any other host makes this cast throw.
        cardsPagerAdapter = FavoriteCardsBottomSheet(childFragmentManager, (activity as NewMainActivity).rootViewHeight, favoriteCardsViewModel, requireContext())

        val root = inflater.inflate(R.layout.fragment_card_number, container, false)
        (root.findViewById(R.id.cardNumberBody) as CardView).also { cardBody = it }

        (root.findViewById(R.id.scroll) as ScrollView).also { scrollView = it }

        loadIndicator = root.findViewById((R.id.loadIndicator))

        (root.findViewById(R.id.cardNumberInputLayout) as TextInputLayout).also { cardNumberInputLayout = it }

        (root.findViewById(R.id.editCardNumber) as TextInputEditText).also { cardNumberEditText = it }
        // Keeps the layout's original size in pixels as the upper limit for the auto-fit logic in
        // afterTextChanged.
        val textSize = cardNumberEditText.textSize

        (root.findViewById(R.id.numberAction) as ImageView).also { imageAction = it }
        (root.findViewById(R.id.numberBalance) as ImageView).also { imageBalance = it }
        (root.findViewById(R.id.favoriteList) as LinearLayout).also { favoriteList = it }

        (root.findViewById(R.id.balanceButtonFrame) as LinearLayout).also { buttonBalanceFrame = it }
        (root.findViewById(R.id.buttonBalance) as Button).also { buttonBalance = it }

        root.findViewById<View>(R.id.fragmentRoot).also { rootView = it }.apply {
            viewTreeObserver.addOnGlobalLayoutListener(
                KeyboardLayoutListener(this@CardNumberFragment)
            )
        }

        // ограничение длины номера с учётом пробелов между группами цифр
        val maxLengthFilter = if (FeatureFlags.cardNumbers.isNotEmpty())
            // Computes the longest allowed digit count plus one separator per group of three,
            // minus the trailing one. For 16 digits this gives 16 + ceil(16/3) - 1 = 21, which is
            // the length of "123 456 789 012 345 6".
            InputFilter.LengthFilter(FeatureFlags.cardNumbers.max().toDouble().let { max ->
                max.plus(Math.ceil((FeatureFlags.cardNumbers.max().toInt().toDouble() / 3))) - 1
            }.toInt())
        else
            null

        if (maxLengthFilter != null) {
            // Appends the filter so that any filters already set in the layout stay in effect.
            cardNumberEditText.filters = cardNumberEditText.filters.plus(maxLengthFilter)
        }

        cardNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Regrouping starts only after four characters, because three or fewer digits
                // never need a separator.
                if (!s.isNullOrEmpty() && s.length > 3) {
                    // Detaches itself so that setText below does not re-enter this callback
                    // recursively; the listener is added back at the end.
                    cardNumberEditText.removeTextChangedListener(this)

                    var sStr = Pattern.compile("\\s+").matcher(s.toString()).replaceAll("")
                        .trim()
                    // Converts the edit offset into a digit index by dropping one separator per
                    // four characters. For example, start 5 in "123 45" becomes digit 4.
                    var position = start - (if (start > 3) (start / 4) else 0)
                    val splitPattern = Pattern.compile("...")

                    // This is a one-character deletion at a group boundary, which happens when a
                    // separator was erased. Here the digit before it is also removed: in "123
                    // 456", backspacing the space gives s="123456" and start 3, so "12" + "456"
                    // regroups to "124 56".
                    if (before == 1 && position % 3 == 0 && sStr.length > position) {
                        val sFirst = if (start > 0) s.toString().substring(0, start - 1) else ""
                        val sSecond = if (s.toString().length > start) s.toString().substring(start) else ""

                        sStr = Pattern.compile("\\s+").matcher("$sFirst$sSecond").replaceAll("")
                            .trim()

                        sStr = Pattern.compile("...").matcher(sStr).replaceAll("$0 ").trim()

                        cardNumberEditText.setText(sStr)
                    } else {
                        // Re-inserts a space after every third character and trims the trailing
                        // one. For example, "1234" becomes "123 4".
                        sStr = splitPattern.matcher(sStr).replaceAll("$0 ").trim()
                        cardNumberEditText.setText(sStr)
                    }

                    position = cardNumberEditText.text!!.length.let { len ->
                        if (count > 0) {
                            // After an insertion, the cursor moves past the inserted digits plus
                            // the separators they add, clamped to the new length. For example,
                            // typing "4" after "123" gives 4 + 4/3 = 5, which lands at the end of
                            // "123 4".
                            position.plus(count).let { newStart ->
                                newStart.plus(newStart / 3).let { if (it <= len) it else len }
                            }
                        } else if (before > 0) {
                            // After a deletion at a separator position, the cursor steps back one
                            // place to match the extra digit removed above. In the "123 456"
                            // example it ends at 2. Otherwise it stays at start, clamped to 0 and
                            // the new length.
                            val cursor = if (start % 4 == 0 ||
                                (start - (start / 4)) % 3 == 0 && before == 1) {
                                start - 1
                            } else { start }

                            cursor.let { c ->
                                if (c <= len) { if (c >= 0) c else 0 } else len
                            }
                        } else {
                            // A change that neither inserts nor deletes leaves the cursor at the
                            // end.
                            len
                        }
                    }

                    cardNumberEditText.setSelection(position)
                    cardNumberEditText.addTextChangedListener(this)
                }
            }
            override fun afterTextChanged(s: Editable?) {
                cardNumberEditText.removeTextChangedListener(this)
                // The available width is the field minus the action icon. Text at 90% or more of
                // it shrinks by 5%, and text under 85% grows by 5% but never past the original
                // size. The gap between the two thresholds keeps the size from flipping back and
                // forth on every keystroke.
                with (Rect()) {
                    val margins = cardNumberEditText.width - imageAction.width
                    cardNumberEditText.paint.getTextBounds(
                        cardNumberEditText.text.toString(), 0,
                        cardNumberEditText.text.toString().length, this
                    )
                    if (width() >= margins * .9) {
                        cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardNumberEditText.textSize * .95).toFloat())
                    } else if (width() < margins * .85) {
                        if (cardNumberEditText.textSize * 1.05 < textSize) {
                            cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardNumberEditText.textSize * 1.05).toFloat())
                        } else {
                            cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                        }
                    }
                }

                cardNumberEditText.addTextChangedListener(this)

                // Validation gets the displayed text, spaces included. Any error is cleared while
                // the user types.
                cardNumberViewModel.checkCardNumber(cardNumberEditText.text.toString())

                showCardNumberError(false)
            }
        })

        cardNumberEditText.setOnEditorActionListener(app.ui.EditorActionHandler(this, 1))

        imageAction.setOnClickListener(ButtonClickListener(this, 0))
        imageBalance.setOnClickListener(ButtonClickListener(this, 1))
        buttonBalance.setOnClickListener(ButtonClickListener(this, 2))

        // Every observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed rather than when the fragment is. The integer tells the shared
        // TransportCardObserver which source it is handling.
        virtualCardViewModel.run {
            cardIssueState.observe(viewLifecycleOwner, TransportCardObserver(this@CardNumberFragment, 10))
        }

        cardNumberViewModel.run {
            lengthValid.observe(viewLifecycleOwner, TransportCardObserver(this@CardNumberFragment, 11))
            lengthInvalid.observe(viewLifecycleOwner, TransportCardObserver(this@CardNumberFragment, 12))
        }

        favoriteCardsViewModel.run {
            loading.observe(viewLifecycleOwner, TransportCardObserver(this@CardNumberFragment, 13))
            cards.observe(viewLifecycleOwner, TransportCardObserver(this@CardNumberFragment, 14))
        }

        virtualCardViewModel.payMethods.observe(viewLifecycleOwner, TransportCardObserver(this, 0))
        cardNumberViewModel.paymethods.observe(viewLifecycleOwner, TransportCardObserver(this, 1))
        cardNumberViewModel.error.observe(viewLifecycleOwner, TransportCardObserver(this, 2))
        virtualCardViewModel.restoreState.observe(viewLifecycleOwner, TransportCardObserver(this, 3))
        cardNumberViewModel.loading.observe(viewLifecycleOwner, TransportCardObserver(this, 4))
        virtualCardViewModel.restoreEnabled.observe(viewLifecycleOwner, TransportCardObserver(this, 5))
        cardNumberViewModel.sectorInfo.observe(viewLifecycleOwner, TransportCardObserver(this, 6))
        virtualCardViewModel.sectorOperations.observe(viewLifecycleOwner, TransportCardObserver(this, 7))
        cardNumberViewModel.cardResults.observe(viewLifecycleOwner, TransportCardObserver(this, 8))
        virtualCardViewModel.cardCheckResults.observe(viewLifecycleOwner, TransportCardObserver(this, 9))

        cardBody.requestFocus()

        setHasOptionsMenu(true)
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        when (item.itemId) {
            // Hides the keyboard when navigating up. If nothing has focus, currentFocus!! throws
            // and the exception is swallowed. The superclass result is returned unchanged.
            android.R.id.home -> {
                try {
                    (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, 0)
                } catch (e: Exception) { }
            }
        }
        return result
    }

    /**
     * Consumes only the IME Done action by hiding the keyboard. Other actions return false, so the
     * default handling still runs.
     */
    private inner class EditorActionHandler : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(v?.windowToken, 0)
                    return true
                }
            }
            return false
        }
    }

    // При появлении клавиатуры прокручивает экран к полю в фокусе
    private class KeyboardLayoutListener(fragment: CardNumberFragment) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * A weak reference keeps this listener, which stays registered on the view tree, from
         * holding the fragment in memory.
         */
        private var weakFragment = WeakReference<CardNumberFragment>(fragment)
        private var previousLayout = 0
        /**
         * Compares the root height with the one from the previous layout pass. A drop between two
         * non-zero heights, as when the keyboard opens, scrolls so the focused view's bottom is
         * visible. The height is recorded only while some view has focus.
         */
        override fun onGlobalLayout() {
            (weakFragment.get()?.activity?.currentFocus)?.let { current ->
                val newLayout = weakFragment.get()!!.rootView.height
                if (newLayout != 0 && previousLayout != 0 &&
                    previousLayout > newLayout) {
                    weakFragment.get()!!.scrollView.scrollTo(0, current.bottom)
                }
                previousLayout = newLayout
            }
        }
    }
}
