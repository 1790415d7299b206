package app.ui

import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.prefs.ColorPickerDialog
import app.prefs.ColorUtils.createFavoriteColorDrawable
import java.util.regex.Pattern
import kotlin.math.ceil
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.ps55.omka.R

/**
 * Bottom sheet for adding or editing a favorite card. It has a number field that is grouped in
 * threes and shrinks its text to fit, a name field, and eight color swatches. It reports its
 * result through cardPickListener. The cards list drives both the default color choice and
 * hasCardNumber.
 */
class FavoriteCardBottomSheet(
    val cards: List<FavoriteCardItem>,
    val cardLengths: List<Int>?,
    val cardNumber: String?,
    val cardName: String?,
    val initialColor: Int?,
    val editMode: Boolean,
    sheetMode: Int,
) : HiltFragmentBase(sheetMode, 2, 0){
    /**
     * Selection markers for color indices 1 to 8. updateColorSelection makes exactly one of them
     * visible.
     */
    private lateinit var selectColor001: ImageView
    private lateinit var selectColor002: ImageView
    private lateinit var selectColor003: ImageView
    private lateinit var selectColor004: ImageView
    private lateinit var selectColor005: ImageView
    private lateinit var selectColor006: ImageView
    private lateinit var selectColor007: ImageView
    private lateinit var selectColor008: ImageView

    /**
     * Swatch images for indices 1 to 8. Tapping one writes its index into selectedColor and moves
     * the marker to it.
     */
    private lateinit var color001: ImageView
    private lateinit var color002: ImageView
    private lateinit var color003: ImageView
    private lateinit var color004: ImageView
    private lateinit var color005: ImageView
    private lateinit var color006: ImageView
    private lateinit var color007: ImageView
    private lateinit var color008: ImageView
    private lateinit var buttonRemove: Button
    private lateinit var buttonSave: Button
    lateinit var cardNumberInputLayout: TextInputLayout
    lateinit var cardNumberEditText: TextInputEditText
    lateinit var cardNameEditText: TextInputEditText
    /**
     * This view takes focus at the end of onCreateView, which moves focus away from the text
     * fields.
     */
    private lateinit var focus : LinearLayout
    /**
     * Shown over the number field only when a non-empty cardNumber was passed in.
     */
    private lateinit var numberShield : View

    /**
     * Color index (1 to 8) sent with the saved card. onCreateView overwrites it with initialColor
     * or a random pick, so this value of 1 only lasts until the view is built.
     */
    var selectedColor: Int = 1

    var numberPickListener: ((String) -> Unit)? = null
    /**
     * Receives a new FavoriteCardItem on save or on IME Done, and null on remove. The sheet is
     * dismissed right after the call in every case.
     */
    var cardPickListener: ((FavoriteCardItem?) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.favorite_bottom_sheet, container, false)
        focus = view.findViewById(R.id.focus)
        numberShield = view.findViewById(R.id.numberShield)


        val holder = view.findViewById<View>(R.id.holderView)
        val holderParams = (holder.layoutParams as ConstraintLayout.LayoutParams)

        root = view.findViewById(R.id.favoriteBottomSheetRoot)
        cardNumberInputLayout = view.findViewById(R.id.cardNumberInputLayout)
        cardNumberEditText = view.findViewById(R.id.editCardNumber)
        val cardNameInputLayout = view.findViewById<TextInputLayout>(R.id.cardNameInputLayout)
        cardNameEditText = view.findViewById(R.id.editCardName)

        cardLengths?.let {
            if (it.isNotEmpty()) {
                val oldFilters = cardNumberEditText.filters
                // The limit is the longest allowed digit count plus one space per started group of
                // three, minus the absent trailing space. For a longest length of 16: 16 +
                // ceil(16/3) - 1 = 16 + 6 - 1 = 21, which is "123 456 789 012 345 6". For a
                // longest length of 9: 9 + 3 - 1 = 11.
                val maxLength = (it.maxOrNull()!! + ceil(it.maxOrNull()!! / 3.0) - 1).toInt()
                val newFilter = InputFilter.LengthFilter(maxLength)
                // The length filter is appended, so any filters already on the field stay active.
                cardNumberEditText.filters = oldFilters + newFilter
            }
        }

        if (cardNumber != null) {
            if (cardNumber.isNotEmpty()) {
                val p = Pattern.compile("...") // Разбить всё по 3 цифры
                var m = p.matcher(cardNumber)
                // Each full three-character group gets a space after it, and the remainder is left
                // as is. "123456789" becomes "123 456 789 " with a trailing space, which is not
                // trimmed here.
                var output = m.replaceAll("$0 ")
                cardNumberEditText.setText(output.toString())

            }
        }
        // Size in pixels before any resizing. It is the ceiling that the grow step below never
        // exceeds.
        val originalTextSize = cardNumberEditText.textSize
        cardNumberEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                // The watcher detaches itself while it adjusts the size. It must be re-added at
                // the end, or resizing would stop after the first edit.
                cardNumberEditText.removeTextChangedListener(this)

                val rect = Rect()
                val desiredWidth = cardNumberEditText.width
                val paint: Paint = cardNumberEditText.paint
                // Measures the whole current text with the field's current paint, so the result
                // reflects the size set by earlier passes.
                paint.getTextBounds(
                    cardNumberEditText.text.toString(),
                    0,
                    cardNumberEditText.text.toString().length,
                    rect
                )
                val actual = rect.width()
                // The band between 85% and 90% of the field width is a dead zone, and each edit
                // moves the size by only one 5% step. With a width of 1000 px: text at 920
                // shrinks, text at 800 grows, text at 870 stays the same.
                if (actual >= desiredWidth * .9){
                    cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardNumberEditText.textSize * .95).toFloat())
                }
                else if (actual < desiredWidth * .85){
                    // Growing stops at originalTextSize. If the next 5% step would pass it, the
                    // size snaps back to exactly the original.
                    if (cardNumberEditText.textSize * 1.05 < originalTextSize){
                        cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardNumberEditText.textSize * 1.05).toFloat())
                    }
                    else{
                        cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize)
                    }
                }

                cardNumberEditText.addTextChangedListener(this)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        cardNumberEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Text of three characters or fewer is left alone, so the first group is never
                // given a space.
                if (p0.isNullOrEmpty() || p0.length <= 3) return

                cardNumberEditText.removeTextChangedListener(this)
                // Strips all whitespace, then regroups and trims the trailing space. "1234567"
                // becomes "123 456 7". "123456" becomes "123 456 " and is trimmed to "123 456".
                val s = Pattern.compile("\\s+").matcher(p0.toString()).replaceAll("")
                // setText fires every attached watcher again. Only this watcher is detached, so
                // the resize watcher still runs on the reformatted text.
                cardNumberEditText.setText(
                    Pattern.compile("...").matcher(s).replaceAll("$0 ").trim().toString()
                )
                // setText resets the caret, so it is put at the end. An edit in the middle of the
                // number therefore leaves the caret at the end.
                cardNumberEditText.setSelection(cardNumberEditText.text!!.length)

                cardNumberEditText.addTextChangedListener(this)

            }

        })
        cardNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            // Any change clears the error shown on the number layout.
            override fun afterTextChanged(p0: Editable?) {
                requireActivity().runOnUiThread {
                    cardNumberInputLayout.isErrorEnabled = false
                }
            }


        })

        buttonSave = view.findViewById(R.id.buttonSave)
        buttonSave.setOnClickListener{
            // Spaces added for display are removed from the number and the name is trimmed.
            cardPickListener?.invoke(FavoriteCardItem(
                number = cardNumberEditText.text.toString().replace(" ", ""),
                name = cardNameEditText.text.toString().trim(),
                color = selectedColor,
            ))
            dismiss()
        }

        buttonRemove = view.findViewById(R.id.buttonDelete)
        buttonRemove.setOnClickListener {
            // Null tells the listener to remove the card instead of saving one.
            cardPickListener?.invoke(null)

            dismiss()
        }
        if (editMode){
            buttonRemove.visibility = View.GONE
            buttonSave.text = getString(R.string.favoriteCardDialogSaveEdit)
        }
        else{
            buttonRemove.visibility = View.GONE
            buttonSave.text = getString(R.string.favoriteCardDialogSave)
        }

        // A preset number locks the field. Focus and clicks are turned off on both the field and
        // its layout, and the shield is raised over it.
        if (cardNumber?.isNotEmpty() == true){
            cardNumberEditText.isFocusable = false
            cardNumberEditText.isSelected = false
            cardNumberEditText.isClickable = false
            cardNumberInputLayout.isClickable = false
            cardNumberInputLayout.isSelected = false
            cardNumberInputLayout.isFocusable = false

            numberShield.visibility = View.VISIBLE
            // Consumes taps so the locked number field can't be edited
            numberShield.setOnClickListener { }
        }

        if (cardName?.isNotEmpty() == true){
            cardNameEditText.setText(cardName)
        }
        // Done builds the same item as the save button. Returning false leaves the editor action
        // unconsumed.
        cardNameEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE){
                cardPickListener?.invoke(FavoriteCardItem(
                    number = cardNumberEditText.text.toString().replace(" ", ""),
                    name = cardNameEditText.text.toString().trim(),
                    color = selectedColor
                ))
                dismiss()
            }
            false
        }

        color001 = view.findViewById(R.id.fav1)
        color002 = view.findViewById(R.id.fav2)
        color003 = view.findViewById(R.id.fav3)
        color004 = view.findViewById(R.id.fav4)
        color005 = view.findViewById(R.id.fav5)
        color006 = view.findViewById(R.id.fav6)
        color007 = view.findViewById(R.id.fav7)
        color008 = view.findViewById(R.id.fav8)

        // The drawable index matches the value written to selectedColor by the swatch's click
        // handler.
        color001.setImageDrawable(createFavoriteColorDrawable(1))
        color002.setImageDrawable(createFavoriteColorDrawable(2))
        color003.setImageDrawable(createFavoriteColorDrawable(3))
        color004.setImageDrawable(createFavoriteColorDrawable(4))
        color005.setImageDrawable(createFavoriteColorDrawable(5))
        color006.setImageDrawable(createFavoriteColorDrawable(6))
        color007.setImageDrawable(createFavoriteColorDrawable(7))
        color008.setImageDrawable(createFavoriteColorDrawable(8))

        selectColor001 = view.findViewById(R.id.fav1_select)
        selectColor002 = view.findViewById(R.id.fav2_select)
        selectColor003 = view.findViewById(R.id.fav3_select)
        selectColor004 = view.findViewById(R.id.fav4_select)
        selectColor005 = view.findViewById(R.id.fav5_select)
        selectColor006 = view.findViewById(R.id.fav6_select)
        selectColor007 = view.findViewById(R.id.fav7_select)
        selectColor008 = view.findViewById(R.id.fav8_select)


        color001.setOnClickListener {
            selectedColor = 1
            updateColorSelection(selectedColor)
        }

        color002.setOnClickListener {
            selectedColor = 2
            updateColorSelection(selectedColor)
        }

        color003.setOnClickListener {
            selectedColor = 3
            updateColorSelection(selectedColor)
        }

        color004.setOnClickListener {
            selectedColor = 4
            updateColorSelection(selectedColor)
        }

        color005.setOnClickListener {
            selectedColor = 5
            updateColorSelection(selectedColor)
        }

        color006.setOnClickListener {
            selectedColor = 6
            updateColorSelection(selectedColor)
        }

        color007.setOnClickListener {
            selectedColor = 7
            updateColorSelection(selectedColor)
        }

        color008.setOnClickListener {
            selectedColor = 8
            updateColorSelection(selectedColor)
        }

        // Проверяем, какой цвет уже используется
        val usedColors = mutableListOf<Int>()
        // Collects the distinct colors already used. A null color counts as 0, which lies outside
        // 1 to 8 and so never rules out a swatch.
        for (card in cards) {
            if (!usedColors.contains(card.color ?: 0)) {
                usedColors.add(card.color ?: 0)
            }
        }
        // initialColor wins when it is given. Otherwise a random unused index is picked: with used
        // {1, 2, 3}, the pick comes from 4 to 8. Once usedColors holds eight or more entries,
        // every index is allowed. This means the filtered list is never empty, so random() always
        // has a choice.
        val selColor =
            (initialColor ?:
            (1..8).filter { (usedColors.size >= 8) || (!usedColors.contains(it)) }
            .random()).toInt()

        // Sets both the field and the marker so that they agree from the start.
        selectedColor = selColor
        updateColorSelection(selColor)

        focus.requestFocus()

        // Constructed for its side effects; the instance is not kept
        ColorPickerDialog(activity, root)

        return view
    }

    /**
     * Hides every marker and then shows one. The parameter shadows the field, so this never
     * changes selectedColor itself. An index outside 1 to 8 shows marker 1 while selectedColor
     * keeps its out-of-range value.
     */
    fun updateColorSelection(selectedColor: Int) {
        // Hide all selection indicators
        selectColor001.visibility = View.INVISIBLE
        selectColor002.visibility = View.INVISIBLE
        selectColor003.visibility = View.INVISIBLE
        selectColor004.visibility = View.INVISIBLE
        selectColor005.visibility = View.INVISIBLE
        selectColor006.visibility = View.INVISIBLE
        selectColor007.visibility = View.INVISIBLE
        selectColor008.visibility = View.INVISIBLE

        // Show the indicator for the selected color
        when (selectedColor) {
            1 -> selectColor001.visibility = View.VISIBLE
            2 -> selectColor002.visibility = View.VISIBLE
            3 -> selectColor003.visibility = View.VISIBLE
            4 -> selectColor004.visibility = View.VISIBLE
            5 -> selectColor005.visibility = View.VISIBLE
            6 -> selectColor006.visibility = View.VISIBLE
            7 -> selectColor007.visibility = View.VISIBLE
            8 -> selectColor008.visibility = View.VISIBLE
            else -> selectColor001.visibility = View.VISIBLE // Default selection
        }
    }

    /**
     * Exact string match against each card's number, stopping at the first hit. A spaced value
     * such as "123 456" does not match "123456", and an empty cards list gives false.
     */
    fun hasCardNumber(number: String): Boolean {
        var actualNumberCardExists = false
        for (card in cards){
            if (card.number == number){
                actualNumberCardExists = true
                break
            }
        }
        return actualNumberCardExists
    }

    companion object {
        /**
         * Tag string held by the companion object.
         */
        const val TAG = "FavoriteBottomSheetDialogFragment"
    }
}
