/*
 * A feedback form screen: the user picks a subject from a bottom sheet, types a card number, email
 * and message, may attach a photo, and the send button hands all field texts plus the photo bytes
 * to the view model. Four boolean LiveData flags from the view model switch error helper texts on
 * the layouts, and text watchers reset those flags to false once input passes the view model's
 * checks. The card number field is regrouped into blocks of three digits on each edit, with the
 * cursor moved to match. Field texts and the opened-from-sheet flag go into the saved-state bundle
 * and are written back in onViewStateRestored. The fromSheet and restoredFromSheet flags choose
 * where back navigation leads.
 */
package ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.regex.Pattern
import kotlin.math.ceil
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.FeedbackFragmentViewModel
import ru.ps55.omka.R
import app.prefs.SessionManager
import app.ui.FeedbackBottomSheetFragment
import app.ui.HiltFragmentHotel

/**
 * Every default parameter gives Kotlin a no-arg constructor, which is what the fragment framework
 * uses on recreation, so fromSheet is false then; restoredFromSheet carries the saved value
 * instead.
 */
class FeedbackFragment(
    val fromSheet: Boolean = false
) : HiltFragmentHotel() {

    companion object {
        /**
         * Position in the suggestions list used as the preselected subject of the first sheet; an
         * empty list makes themes.get throw.
         */
        const val INITIAL_INDEX = 0
    }

    val viewModel: FeedbackFragmentViewModel by viewModels()

    /**
     * Stays true until the first suggestions emission, so only that emission builds a sheet in the
     * observer.
     */
    var initialized: Boolean = true
    /**
     * Copy of the latest suggestions, handed to every sheet built in showSubjectPicker; empty
     * until suggestions delivers a value.
     */
    var themes: List<String> = emptyList()

    lateinit var root: View
    /**
     * Replaced by a new sheet on each showSubjectPicker call.
     */
    var subjectSheet: FeedbackBottomSheetFragment? = null
    lateinit var mFragmenManager: FragmentManager

    lateinit var editTheme: TextInputEditText
    lateinit var editCardNumber: TextInputEditText
    lateinit var themeSelector: ImageView
    lateinit var editEmail: TextInputEditText
    lateinit var editMessage: TextInputEditText

    lateinit var themeInputLayout: TextInputLayout
    lateinit var cardNumberLayout: TextInputLayout
    lateinit var emailLayout: TextInputLayout
    lateinit var messageLayout: TextInputLayout

    lateinit var photoImage: ImageView
    lateinit var photoPreview: ImageView
    lateinit var photoText: TextView

    /**
     * Raw bytes of the attached image, null when none; set in showPhoto only after they decode,
     * cleared by the delete click, and passed as-is to sendFeedback.
     */
    var photoBytes: ByteArray? = null

    private var restoredFromSheet: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read before any views exist, so back navigation after recreation still knows the screen
        // came from the sheet.
        if (savedInstanceState != null) {
            restoredFromSheet = savedInstanceState.getBoolean("fromSheetFeedback", false)
        }


        // Child manager that shows the subject sheet.
        mFragmenManager = childFragmentManager

        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        root = view.findViewById(R.id.fragmentRoot)

        // взаимодействие с выбором темы

        editTheme = view.findViewById(R.id.editTheme)
        themeInputLayout = view.findViewById(R.id.themeInputLayout)
        themeSelector = view.findViewById(R.id.themeSelector)

        editTheme.apply {
            // Placeholder text; the sheet callbacks compare the chosen subject with this same
            // string to tell "nothing chosen" apart from a real subject.
            setText(this@FeedbackFragment.resources.getString(R.string.feedbackSelectSubject))
            setOnClickListener {
                // The field, its layout and the arrow icon all open the picker with the current
                // text as the preselected subject.
                showSubjectPicker(editTheme.text.toString())
            }
        }

        themeInputLayout.apply {
            setOnClickListener {
                showSubjectPicker(editTheme.text.toString())
            }
        }

        themeSelector.apply {
            setOnClickListener {
                showSubjectPicker(editTheme.text.toString())
            }
        }

        // cardNumber

        editCardNumber = view.findViewById(R.id.editCardNumber)
        cardNumberLayout = view.findViewById(R.id.cardNumberInputLayout)

        editEmail = view.findViewById(R.id.editEmail)
        emailLayout = view.findViewById(R.id.emailInputLayout)

        editEmail.setText(SessionManager.email)

        editMessage = view.findViewById(R.id.editMessage)
        messageLayout = view.findViewById(R.id.messageInputLayout)

        view.findViewById<Button>(R.id.buttonSend).setOnClickListener {
            // Texts are read at click time; photoBytes may be null when no photo is attached.
            viewModel.sendFeedback(editTheme.text.toString(), requireContext(), editCardNumber.text.toString(), editEmail.text.toString(), editMessage.text.toString(), photoBytes)
        }

        // добавление фото

        photoImage = view.findViewById(R.id.addPhotoIcon)
        photoPreview = view.findViewById(R.id.addPhotoPreview)
        photoText = view.findViewById(R.id.addPhotoText)

        // The cast requires the host activity to be NewMainActivity.
        photoText.setOnClickListener {
            (activity as NewMainActivity).openPhotoPicker()
        }
        photoImage.setOnClickListener {
            (activity as NewMainActivity).openPhotoPicker()
        }

        // слушатели


        viewModel.nameValid.observe(viewLifecycleOwner, { valid ->

            if(valid) {
                // A true value on nameValid puts the error text under the email layout and focuses
                // email; the email watcher below resets it to false.
                emailLayout.helperText = "Некорректный меил"
                editEmail.requestFocus()
            } else {
                emailLayout.helperText = null
            }
        })

        // emailValid drives the message layout; the message watcher resets it.
        viewModel.emailValid.observe(viewLifecycleOwner, { valid ->

            if(valid) {
                messageLayout.helperText = "Некорректный месседж"
                editMessage.requestFocus()
            } else {
                messageLayout.helperText = null
            }
        })

        // messageValid drives the card number layout; the card length watcher resets it.
        viewModel.messageValid.observe(viewLifecycleOwner, { valid ->

            if(valid) {
                cardNumberLayout.helperText = "Некорректный номер"
                editCardNumber.requestFocus()
            } else {
                cardNumberLayout.helperText = null
            }
        })

        // phoneValid drives the subject layout; focus goes to the selector icon, not the text
        // field.
        viewModel.phoneValid.observe(viewLifecycleOwner, { valid ->

            if(valid) {
                themeInputLayout.helperText = "Некорректная тема"
                themeSelector.requestFocus()
            } else {
                themeInputLayout.helperText = null
            }
        })

        // настройка cardNumber
        if (viewModel.allowedLengths.isNotEmpty()) {

            // Existing filters are kept and the length filter is appended; maxOrNull!! cannot
            // throw because the list was checked non-empty.
            var currentFilters: Array<InputFilter> = editCardNumber.getFilters()
            val maxLength: Double = (viewModel.allowedLengths.maxOrNull()!! as Number).toDouble()
            val maxDigits: Int = (viewModel.allowedLengths.maxOrNull()!! as Number).toInt() // макс допустимая длина
            // Digits plus one space between groups of three: for a maximum of 16, ceil(16/3)=6, so
            // 6+16-1=21, matching "123 456 789 012 345 6".
            val maxDigitsWithSpaces = ceil(maxDigits / 3.0) + maxLength - 1 // с учетом пробелов


                    editCardNumber.setFilters(
                        currentFilters +
                                InputFilter.LengthFilter(maxDigitsWithSpaces.toInt())
                    )

        }

        // Regroups the card number on every change into three-digit blocks separated by spaces and
        // puts the cursor back in the matching place.
        editCardNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // не используем
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Nothing to format in empty text.
                if (s == null || s.isEmpty()) {
                    return
                }

                // Up to three characters need no space, so shorter text is left as typed.
                if (s.length > 3) {

                    // Detached so setText below does not re-enter this watcher; it is attached
                    // again at the end of the block. The validity watcher added later still fires
                    // on that setText.
                    editCardNumber.removeTextChangedListener(this)

                    val noSpaces: String =
                        (Pattern.compile("\\s+").matcher(s.toString()).replaceAll("")).trim().toString()

                    var editable = ""
                    // Maps the change offset in spaced text to a digit index, since every four
                    // characters hold one space: start 9 in "123 456 789" gives 9-2=7, the eighth
                    // digit.
                    var cursorPosition: Int = start - (start / 4)

                    // One character deleted right at a group boundary with digits after it means a
                    // space was removed, so the digit before it is dropped as well: deleting the
                    // space in "123 456" gives s="123456", start=3, beforeCursor="12",
                    // afterCursor="456", result "124 56".
                    if ((before == 1) && ((cursorPosition % 3) == 0) && (noSpaces.length > cursorPosition)) {

                        val beforeCursor =
                            if (start > 0) s.toString().substring(0, start - 1) else ""
                        val afterCursor =
                            if (s.toString().length > start) s.toString().substring(start) else ""
                        val spacelessString =
                            (
                                Pattern.compile("\\s+").matcher(beforeCursor + afterCursor)
                                    .replaceAll("")
                            ).trim().toString()
                        // "..." matches any three characters and "$0 " appends a space after each
                        // match; trim drops the trailing space when the length is a multiple of
                        // three, so "1234567" becomes "123 456 7".
                        editable = (Pattern.compile("...").matcher(spacelessString).replaceAll("$0 ")).trim()
                            .toString()

                    } else {

                        editable = (Pattern.compile("...").matcher(noSpaces).replaceAll("$0 ")).trim()
                            .toString()

                    }

                    editCardNumber.setText(editable)

                    // позиция курсора с учетом добавленных пробелов
                    var position: Int = start
                    // Length of the regrouped text, used to clamp the cursor.
                    val length: Int = editCardNumber.text!!.length

                    when {
                        // Insertion: advance the digit index by the inserted count, then add one
                        // space per completed group; typing "4" after "123" gives cursorPosition
                        // 3+1=4, position 4+1=5, the end of "123 4".
                        count > 0 -> {

                            cursorPosition += count
                            position = cursorPosition + (cursorPosition / 3)

                            position =
                                if (position <= length) position else length

                        }
                        // Deletion: the cursor steps left when it would sit at the start of a
                        // group or after a removed space; deleting the space in "123 456" moves it
                        // from 3 to 2, just after "12" in "124 56", and the result is clamped to
                        // 0..length.
                        before > 0 -> {

                            if ((position % 4) == 0 || (((cursorPosition % 3) == 0) && before == 1)) {
                                position--
                            }
                            position =
                                if (position <= length) {
                                    if (position < 0) 0 else position
                                } else {
                                    length
                                }

                        }
                        else -> {
                            // Neither inserted nor removed characters: the cursor goes to the end.
                            position = length
                        }
                    }

                    editCardNumber.setSelection(position)
                    editCardNumber.addTextChangedListener(this)

                }

            }

            override fun afterTextChanged(s: Editable?) {
                // не используем
            }


        })



        // Resets the card number error once the view model accepts the length; it only resets the
        // flag and never raises it.
        editCardNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                val cardNumber: String = s.toString()
                if (viewModel.isLengthValid(cardNumber)) {
                    viewModel.messageValid.setValue(false)
                }

            }
        })

        // Resets the email error once the address passes isValidEmail.
        editEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                val email: String = s.toString()
                if (FeedbackFragmentViewModel.isValidEmail(email)) {
                    viewModel.nameValid.setValue(false)
                }

            }
        })

        // Resets the message error once anything is left after stripMarksAndSymbols.
        editMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                val message: String = s.toString()
                if (FeedbackFragmentViewModel.stripMarksAndSymbols(message).length > 0) {
                    viewModel.emailValid.setValue(false)
                }

            }
        })

        // Indices 0, 1 and 2 fill card number, email and message, so the list needs at least three
        // items.
        viewModel.fieldValues.observe(viewLifecycleOwner, { titles ->

            editCardNumber.setText(titles.get(0))
            editEmail.setText(titles.get(1))
            editMessage.setText(titles.get(2))
        })

        // The first emission builds a sheet with the first subject preselected and the root height
        // at that moment; it is not shown here, and showSubjectPicker replaces it when the user
        // opens the picker.
        viewModel.suggestions.observe(viewLifecycleOwner, { listThemes ->

            themes = ArrayList(listThemes)

            // отрисовка bottom dialog c первой позиции стат

            if (initialized) {
                initialized = false

                subjectSheet = FeedbackBottomSheetFragment(
                    themes.get(INITIAL_INDEX),
                    root.height,
                    themes
                )

                subjectSheet!!.onSubjectSelected = { subject: String ->

                    editTheme.setText(subject)
                    if (subject == requireContext().resources.getString(R.string.feedbackSelectSubject)) {
                        // Choosing the placeholder raises the subject error; postValue delivers it
                        // on a later main-thread pass rather than at once.
                        viewModel.phoneValid.postValue(true)
                    }
                    subjectSheet!!.dismiss()

                }

            }
        })

        viewModel.loading.observe(viewLifecycleOwner, app.ui.FragmentStateObserver(this, 0))
        viewModel.sent.observe(viewLifecycleOwner, app.ui.FragmentStateObserver(this, 3))
        viewModel.error.observe(viewLifecycleOwner, { error ->

            if(error != null) {
                // Null errors are skipped; anything else is shown via toString.
                Toast.makeText(requireContext(), error.toString(), Toast.LENGTH_SHORT).show()
            }
        })

        // cardValid carries a drawable resource id that replaces the add-photo icon.
        viewModel.cardValid.observe(viewLifecycleOwner, { imageResource ->

            photoImage.setImageResource(imageResource as Int)
        })


        // Needed for onOptionsItemSelected to receive the toolbar home click.
        setHasOptionsMenu(true)

        return view

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The superclass result is returned as-is, whether or not the home branch below ran.
        val handled: Boolean = super.onOptionsItemSelected(item)

        when (item.getItemId()) {

            android.R.id.home -> {

                try {

                    val inputMethodManager: InputMethodManager =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // currentFocus!! throws when no view has focus; the catch absorbs that and any
                    // other failure, so navigation below still runs.
                    val currentFocusedView: View = requireActivity().currentFocus!!
                    inputMethodManager.hideSoftInputFromWindow(
                        currentFocusedView.getWindowToken(),
                        0
                    )

                } catch (e: Exception) {
                    // клавиатура могла быть уже скрыта

                }

                // Same destination rule as goBack.
                if (fromSheet || restoredFromSheet) {
                    (activity as NewMainActivity).maybeShowReviewDialog()
                } else {
                    (activity as NewMainActivity).goToSupportFragment()
                }

            }

        }

        return handled

    }

    /**
     * Back navigation without hiding the keyboard: review dialog when opened from the sheet,
     * support screen otherwise.
     */
    fun goBack() {

        if (fromSheet || restoredFromSheet) {
            (activity as NewMainActivity).maybeShowReviewDialog()
        } else {
            (activity as NewMainActivity).goToSupportFragment()
        }

    }

    fun showPhoto(image: ByteArray) {

        // Any exception here, including a failed cast when the host is missing or of another type,
        // is ignored, so the photo is still processed.
        try {
            (activity as NewMainActivity).loadingEnd()
        } catch (ignored: Exception) {

        }

        // decodeByteArray returns null for data it cannot decode. In that case the photo is not
        // attached.
        val imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return

        // Stored only after the bytes decode, so undecodable data never reaches sendFeedback.
        photoBytes = image
        var width = imageBitmap.width
        var height = imageBitmap.height

        // Fits the preview while keeping aspect ratio: a 4000x3000 image in a 300-pixel-wide
        // preview becomes 300x(300/4000*3000)=300x225; portrait and square images take the preview
        // height instead.
        if (width > height) {
            width = photoPreview.getWidth()
            height = (width.toFloat() / imageBitmap.width * imageBitmap.height).toInt()
        } else {
            height = photoPreview.height
            width = (height.toFloat() / imageBitmap.height * imageBitmap.width).toInt()
        }

        photoPreview.setVisibility(View.VISIBLE)
        photoImage.setVisibility(View.INVISIBLE)

        // filter=false scales without bilinear smoothing.
        photoPreview.setImageBitmap(Bitmap.createScaledBitmap(imageBitmap, width, height, false))

        photoText.text = getString(R.string.feedbackDeletePhoto)

        // The label turns into a delete action: it clears the bytes, swaps the preview back to the
        // icon, and restores the add text and picker listener.
        photoText.setOnClickListener {

            photoBytes = null
            photoPreview.setVisibility(View.INVISIBLE)
            photoImage.setVisibility(View.VISIBLE)

            photoText.text = getString(R.string.feedbackAddPhoto)

            photoText.setOnClickListener {
                (activity as NewMainActivity).openPhotoPicker()
            }

        }

    }

    /**
     * A new sheet is built on each call from the current subject, root height and themes.
     */
    fun showSubjectPicker(subject: String) {

        subjectSheet = FeedbackBottomSheetFragment(subject, root.getHeight(), themes)

        subjectSheet!!.onSubjectSelected = { subject: String ->

            editTheme.setText(subject)
            if(subject != requireContext().getResources().getString(R.string.feedbackSelectSubject)) {
                // Choosing a real subject resets the subject error; choosing the placeholder
                // leaves the flag unchanged here.
                viewModel.phoneValid.setValue(false)
            }
            subjectSheet?.dismiss()

        }

        subjectSheet?.show(mFragmenManager, null)

    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)

        // Empty fields are not saved, so their keys are missing on restore and those fields keep
        // the values set in onCreateView.
        if(editMessage.getText().toString().length > 0) {
            state.putString("messageFeedback", editMessage.getText().toString())
        }

        if(editEmail.getText().toString().length > 0) {
            state.putString("emailFeedback", editEmail.getText().toString())
        }

        if(editCardNumber.getText().toString().length > 0) {
            state.putString("numberFeedback", editCardNumber.getText().toString())
        }

        // The subject is always saved, placeholder included.
        state.putString("subjectFeedback", editTheme.getText().toString())

        // Combined with the restored value so the flag survives more than one recreation.
        state.putBoolean("fromSheetFeedback", fromSheet || restoredFromSheet)

    }

    /**
     * Runs after onCreateView, so restored texts overwrite the placeholder and the session email;
     * setting the card number also goes through the formatting watchers.
     */
    override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)

        bundle?.let {

            if(bundle.containsKey("messageFeedback")) {
                editMessage.setText(bundle.getString("messageFeedback"))
            }

            if(bundle.containsKey("emailFeedback")) {
                editEmail.setText(bundle.getString("emailFeedback"))
            }

            if(bundle.containsKey("numberFeedback")) {
                editCardNumber.setText(bundle.getString("numberFeedback"))
            }

            if(bundle.containsKey("subjectFeedback")) {
                editTheme.setText(bundle.getString("subjectFeedback"))
            }

        }

    }

}
