/*
 * Shows a bottom sheet for editing a virtual card's display name and choosing one of eight colors,
 * while the card number is shown read-only. onCreateView inflates the layout and fills it from the
 * constructor's number and cardInfo. It attaches two watchers to the number field: one regroups
 * the characters into blocks of three, the other scales the text to the field width. The eight
 * swatches write selectedColor and redraw the check marks through selectColor, which can only run
 * after onCreateView has assigned its lateinit views. Save passes vid and a new
 * VirtualCardVisualInfo to resultCallback, then dismisses.
 */
package app.ui

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.prefs.ColorPickerDialog
import app.prefs.ColorUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.ps55.omka.R

class VirtualCardBottomSheet(
    val vid: String,
    val number: String,
    val cardInfo: VirtualCardVisualInfo,
    private val hideColorPicker: Boolean,
    layoutId: Int
) : HiltFragmentBase(layoutId, 9, 0) {

    companion object {
        const val TAG = "VirtualCardBottomSheetDialogFragment"
    }

    private lateinit var cardNumberEditText: TextInputEditText
    lateinit var cardNameEditText: TextInputEditText
    private lateinit var color001: ImageView
    private lateinit var color002: ImageView
    private lateinit var color003: ImageView
    private lateinit var color004: ImageView
    private lateinit var color005: ImageView
    private lateinit var color006: ImageView
    private lateinit var color007: ImageView
    private lateinit var color008: ImageView
    private lateinit var selectColor001: ImageView
    private lateinit var selectColor002: ImageView
    private lateinit var selectColor003: ImageView
    private lateinit var selectColor004: ImageView
    private lateinit var selectColor005: ImageView
    private lateinit var selectColor006: ImageView
    private lateinit var selectColor007: ImageView
    private lateinit var selectColor008: ImageView
    private lateinit var cardNumberInputLayout: TextInputLayout
    private lateinit var numberShield: View
    private lateinit var buttonSave: Button
    private lateinit var buttonDelete: Button
    private lateinit var focus: LinearLayout
    private lateinit var favoriteBottomSheetRoot: ConstraintLayout
    /**
     * Holds the chosen swatch index, normally 1 to 8. It is overwritten with cardInfo.color in
     * onCreateView, and an out-of-range value is kept as is and returned on save.
     */
    var selectedColor = 1

    /**
     * Receives vid with the edited name and color when Save is pressed; if it is null, Save only
     * dismisses the sheet.
     */
    var resultCallback: ((Pair<String, VirtualCardVisualInfo>) -> Unit)? = null
    /**
     * Called by the delete button with vid and the constructor's number, not with the text
     * currently shown in the field.
     */
    var cardEditedCallback: ((String, String) -> Unit)? = null

    /**
     * Hides all eight check marks and then shows the one for color, so exactly one is visible. For
     * example, selectColor(3) leaves only fav3_select shown, and 0 or 9 marks the first swatch. It
     * does not change selectedColor.
     */
    fun selectColor(color: Int) {
        selectColor001.visibility = View.INVISIBLE
        selectColor002.visibility = View.INVISIBLE
        selectColor003.visibility = View.INVISIBLE
        selectColor004.visibility = View.INVISIBLE
        selectColor005.visibility = View.INVISIBLE
        selectColor006.visibility = View.INVISIBLE
        selectColor007.visibility = View.INVISIBLE
        selectColor008.visibility = View.INVISIBLE
        when (color) {
            1 -> selectColor001.visibility = View.VISIBLE
            2 -> selectColor002.visibility = View.VISIBLE
            3 -> selectColor003.visibility = View.VISIBLE
            4 -> selectColor004.visibility = View.VISIBLE
            5 -> selectColor005.visibility = View.VISIBLE
            6 -> selectColor006.visibility = View.VISIBLE
            7 -> selectColor007.visibility = View.VISIBLE
            8 -> selectColor008.visibility = View.VISIBLE
            else -> selectColor001.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is not attached to container, because the fragment returns it and the host adds
        // it.
        val rootView = inflater.inflate(R.layout.virtual_card_bottom_sheet, container, false)
        focus = rootView.findViewById(R.id.focus)
        numberShield = rootView.findViewById(R.id.numberShield)

        val holder = rootView.findViewById<View>(R.id.holderView)
        val layoutParams = holder.layoutParams as ConstraintLayout.LayoutParams

        favoriteBottomSheetRoot = rootView.findViewById(R.id.favoriteBottomSheetRoot)


        cardNumberInputLayout = rootView.findViewById(R.id.cardNumberInputLayout)
        cardNumberEditText = rootView.findViewById(R.id.editCardNumber)
        val cardNameEditLayout = rootView.findViewById<TextInputLayout>(R.id.cardNameInputLayout)
        cardNameEditText = rootView.findViewById(R.id.editCardName)

        if (number.isNotEmpty()) {

            // Each non-overlapping run of three characters gets a space after it. "123456789"
            // becomes "123 456 789 " with a trailing space, and "12345" becomes "123 45". This
            // runs before the watchers are attached, so neither watcher reacts to it.
            cardNumberEditText.setText(number.replace("...".toRegex(), "$0 "))
        }

        // Records the starting size, which is the ceiling the fitting watcher grows back to.
        val defaultTextSize = cardNumberEditText.textSize

        // Shrinks or grows the text so that the number fits the field width
        cardNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Measures the drawn text with the field's paint and moves the size one 5% step per
            // edit. With a field 1000 px wide, text 920 px wide shrinks, text 800 px wide grows,
            // and text between 850 and 899 px is left as it is. Growth never passes
            // defaultTextSize. Before layout the width is 0, so any text shrinks.
            override fun afterTextChanged(s: Editable?) {
                // Detached while it runs so that nothing it triggers re-enters it, and re-attached
                // at the end.
                cardNumberEditText.removeTextChangedListener(this)

                val bounds = Rect()
                val widthView = cardNumberEditText.width

                cardNumberEditText.paint.getTextBounds(cardNumberEditText.text.toString(), 0, cardNumberEditText.text.toString().length, bounds)

                if (bounds.width().toDouble() >= 0.9 * widthView) {
                    cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardNumberEditText.textSize * 0.95).toFloat())
                } else if (bounds.width().toDouble() < widthView * 0.85) {
                    if (cardNumberEditText.textSize * 1.05 < defaultTextSize) {
                        cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (cardNumberEditText.textSize * 1.05).toFloat())
                    } else {
                        cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
                    }
                }

                cardNumberEditText.addTextChangedListener(this)
            }
        })

        // Regroups the entered characters into blocks of three
        cardNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Strings of three characters or fewer are left as typed. Longer input has all its
            // whitespace stripped and is regrouped in threes, with the trailing space trimmed. For
            // example, "123 4567" becomes "123 456 7".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty() || s.length <= 3) {
                    return
                }

                // setText below fires this listener again, so removing it first prevents endless
                // recursion. The size-fitting watcher stays attached and still reacts to that
                // setText.
                cardNumberEditText.removeTextChangedListener(this)
                var inputString = s.toString()

                inputString = inputString.replace("\\s+".toRegex(), "")
                inputString = inputString.replace("...".toRegex(), "$0 ")
                cardNumberEditText.setText(inputString.trim())
                // setText resets the cursor, so it is put back at the end of the regrouped text.
                cardNumberEditText.setSelection(cardNumberEditText.text!!.length)

                cardNumberEditText.addTextChangedListener(this)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        buttonSave = rootView.findViewById(R.id.buttonSave)
        buttonSave.setOnClickListener {
            // The name is read when Save is clicked, and an empty field is passed on as an empty
            // string.
            val name = cardNameEditText.text.toString()
            resultCallback?.invoke(Pair(vid, VirtualCardVisualInfo(name, selectedColor)))
            dismiss()
        }

        buttonDelete = rootView.findViewById(R.id.buttonDelete)
        buttonDelete.setOnClickListener {
            // Delete asks the host to confirm the card's deletion.
            cardEditedCallback?.invoke(vid, number)
        }
        // The delete button is hidden here, so its listener only runs if something makes the
        // button visible again.
        buttonDelete.visibility = View.GONE

        buttonSave.text = getString(R.string.virtualCardEditSaveButtom)
        // The number field and its layout stop taking focus and clicks, so the number cannot be
        // edited.
        cardNumberEditText.isFocusable = false
        cardNumberEditText.isSelected = false
        cardNumberEditText.isClickable = false

        cardNumberInputLayout.isClickable = false
        cardNumberInputLayout.isSelected = false
        cardNumberInputLayout.isFocusable = false
        numberShield.setVisibility(View.VISIBLE)
        // The empty listener makes the shield clickable, so it consumes taps that land over the
        // number field.
        numberShield.setOnClickListener { }


        // A null or empty name leaves the field with whatever the layout sets.
        if (!cardInfo.name.isNullOrEmpty()) {
            cardNameEditText.setText(cardInfo.name)
        }

        // Any editor action from the name field, such as the keyboard's done key, runs the Save
        // click. Its Boolean result is returned as the handled flag.
        cardNameEditText.setOnEditorActionListener { _, _, _ ->
            buttonSave.performClick()
        }

        color001 = rootView.findViewById(R.id.fav1)
        color002 = rootView.findViewById(R.id.fav2)
        color003 = rootView.findViewById(R.id.fav3)
        color004 = rootView.findViewById(R.id.fav4)
        color005 = rootView.findViewById(R.id.fav5)
        color006 = rootView.findViewById(R.id.fav6)
        color007 = rootView.findViewById(R.id.fav7)
        color008 = rootView.findViewById(R.id.fav8)

        // Each swatch's drawable index matches the index that its click listener stores at 225 to
        // 232.
        color001.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(1))
        color002.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(2))
        color003.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(3))
        color004.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(4))
        color005.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(5))
        color006.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(6))
        color007.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(7))
        color008.setImageDrawable(ColorUtils.createVirtualCardColorDrawable(8))

        selectColor001 = rootView.findViewById(R.id.fav1_select)
        selectColor002 = rootView.findViewById(R.id.fav2_select)
        selectColor003 = rootView.findViewById(R.id.fav3_select)
        selectColor004 = rootView.findViewById(R.id.fav4_select)
        selectColor005 = rootView.findViewById(R.id.fav5_select)
        selectColor006 = rootView.findViewById(R.id.fav6_select)
        selectColor007 = rootView.findViewById(R.id.fav7_select)
        selectColor008 = rootView.findViewById(R.id.fav8_select)

        // Each swatch stores its own index and then redraws the check marks.
        color001.setOnClickListener { selectedColor = 1; selectColor(selectedColor) }
        color002.setOnClickListener { selectedColor = 2; selectColor(selectedColor) }
        color003.setOnClickListener { selectedColor = 3; selectColor(selectedColor) }
        color004.setOnClickListener { selectedColor = 4; selectColor(selectedColor) }
        color005.setOnClickListener { selectedColor = 5; selectColor(selectedColor) }
        color006.setOnClickListener { selectedColor = 6; selectColor(selectedColor) }
        color007.setOnClickListener { selectedColor = 7; selectColor(selectedColor) }
        color008.setOnClickListener { selectedColor = 8; selectColor(selectedColor) }

        // This runs after all the check-mark views are found, because selectColor touches every
        // one of them.
        selectedColor = cardInfo.color
        selectColor(selectedColor)

        // Hiding the picker leaves selectedColor at cardInfo.color, so Save returns the card's
        // original color.
        if (hideColorPicker) {
            val colorSelectorTitle = rootView.findViewById<TextView>(R.id.textColor)
            val colorSelector = rootView.findViewById<View>(R.id.colorSelector)
            colorSelectorTitle.visibility = View.GONE
            colorSelector.visibility = View.GONE
        }

        // Focus goes to a neutral container so that neither text field starts out focused.
        focus.requestFocus()

        ColorPickerDialog(activity, favoriteBottomSheetRoot)
        return rootView
    }
}
