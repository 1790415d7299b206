/*
 * Routes the keyboard Done action from text fields on several screens to per-screen logic chosen
 * by caseId, and each branch casts fragment to the one fragment type it expects. Most branches
 * clean up the field text, hide the soft keyboard, and then pass the result to the fragment's view
 * model, to a callback or to navigation. The amount and card-number branches set a flag on their
 * fragment so that repeat Done presses are ignored while one is being handled. The signup-email
 * branch keeps its LiveData observer in this handler between presses, so removing the previous
 * observer works only when the same handler instance receives each press.
 */
package app.ui

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.ui2.TransportCardFragment
import app.ui2.UiActionRunnable
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import java.util.Locale
import java.util.regex.Pattern

/**
 * One instance serves one field, and caseId picks the branch in onEditorAction; fragment must be
 * of the type that branch casts to, or the cast throws ClassCastException.
 */
class EditorActionHandler(val fragment: Fragment, val caseId: Int) : TextView.OnEditorActionListener {
        /**
         * Holds the observer registered by the last Done press in case 5, and stays null until the
         * first press.
         */
        private var signupObserver: SignupEmailObserver? = null
        /**
         * Returns true only from case 0 when Done is handled, which tells the framework the action
         * was consumed; every other path returns false, so the framework may still apply its
         * default handling.
         */
        override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            when (caseId) {
                0 -> {
                    val self = fragment as AmountFragment
                    // hasPendingInput is set before any work and reset only when the amount is
                    // rejected, so after a successful navigation this handler ignores further Done
                    // presses on the fragment.
                    if (actionId == EditorInfo.IME_ACTION_DONE && !self.hasPendingInput) {
                        self.hasPendingInput = true
                        var sum = 0
                        val text = self.amountEditText.text.toString()
                        try {
                            // Any failure here is swallowed, including the !! on a null
                            // currentFocus when no view has focus, so the amount is still
                            // processed.
                            val imm = self.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(self.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) {
                        }
                        try {
                            // Amount is converted to whole kopecks: integer part followed by two fraction digits
                            var textfrac = "00"
                            var textint = text
                            // Examples: "12.345" is cut to "12.34" by the substring up to index+3,
                            // giving textfrac "34" and sum 1234; "12.5" pads "5" to "50" for 1250;
                            // "12." keeps "00" for 1200; ".5" uses integer part "0", and "050"
                            // parses to 50.
                            if (text.contains(".")) {
                                if (text.indexOf(".") < text.length - 1) {
                                    if (text.indexOf(".") < text.length - 3) {
                                        textint = text.substring(0, text.indexOf(".") + 3)
                                    }
                                    textfrac = textint.substring(textint.indexOf(".") + 1)
                                    if (textfrac.length > 2) {
                                        textfrac = textfrac.substring(0, 2)
                                    } else if (textfrac.length == 1) {
                                        textfrac += "0"
                                    }
                                }
                                textint = if (text.indexOf(".") > 0) {
                                    text.substring(0, text.indexOf("."))
                                } else {
                                    "0"
                                }
                            }
                            // Text without a dot gets "00" appended, so "12" becomes 1200, and
                            // empty text becomes "00", which is 0. Non-digits, a comma separator
                            // or a value beyond Int range make toInt throw, and the catch below
                            // treats that like a too-small amount.
                            sum = (textint + textfrac).toInt()
                            // A rejected amount returns true without navigating and without any
                            // error shown by this branch, with the keyboard already hidden.
                            if (sum < self.minAmount) {
                                self.hasPendingInput = false
                                return true
                            }
                        } catch (e: Exception) {
                            self.hasPendingInput = false
                            return true
                        }
                        // The parsed sum is written to sectorId before either navigation path
                        // runs.
                        self.viewModel.sectorId = sum
                        // In fast-pay mode the host activity is cast to FastPayActivity; otherwise
                        // the fragment must be nested in a TransportCardFragment.
                        if (App.isFastPayActive) {
                            (self.activity as FastPayActivity).goToSelectPaymentFragment(false)
                        } else {
                            val parent = self.requireParentFragment() as TransportCardFragment
                            parent.goToSelectPaymentFragment(false)
                        }
                        return true
                    }
                    return false
                }
                1 -> {
                    val self = fragment as CardNumberFragment
                    // pendingCheck is set on the first accepted press and is never cleared in this
                    // handler, not even on the error path below.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) && !self.pendingCheck) {
                        self.pendingCheck = true
                        // A number is valid when its length after removing all whitespace is in
                        // FeatureFlags.cardNumbers; for example, "1234 5678" counts as 8 digits.
                        val cardlengths = FeatureFlags.cardNumbers
                        if (self.cardNumberEditText.text.toString().isNotEmpty() && cardlengths.contains(
                                self.cardNumberEditText.text.toString().replace(Pattern.compile("\\s+").toRegex(), "").length
                            )) {
                            self.showCardNumberError(false)
                            var favoriteCardItem: FavoriteCardItem? = null
                            val cardNumber = self.cardNumberEditText.text.toString().replace(Pattern.compile("\\s+").toRegex(), "")
                            // The loop does not break, so if numbers repeat, the last matching
                            // favorite is used; its number equals cardNumber.
                            for (item in self.favoriteCards) {
                                if (item.number == cardNumber) {
                                    favoriteCardItem = item
                                }
                            }
                            if (favoriteCardItem != null) {
                                self.sharedCardInfoViewModel.reset()
                                // Проверяем активирована ли виртуальная карта для этого номера
                                if (self.virtualCardViewModel.isCardActivated(favoriteCardItem.number)) {
                                    // An activated virtual card with a known id gets its balance
                                    // requested; without an id, the number goes through the
                                    // ordinary cardProcessing path.
                                    val cardId = self.virtualCardViewModel.findCardIdByNumber(favoriteCardItem.number)
                                    if (cardId.isNullOrEmpty()) {
                                        self.cardNumberViewModel.cardProcessing(favoriteCardItem.number)
                                        return false
                                    }
                                    self.virtualCardViewModel.requestBalance(self.requireActivity(), cardId)
                                    return false
                                }
                                self.cardNumberViewModel.cardProcessing(favoriteCardItem.number)
                                return false
                            } else {
                                self.sharedCardInfoViewModel.reset()
                                // Проверяем активирована ли виртуальная карта для этого номера
                                if (self.virtualCardViewModel.isCardActivated(cardNumber)) {
                                    val cardId = self.virtualCardViewModel.findCardIdByNumber(cardNumber)
                                    if (cardId.isNullOrEmpty()) {
                                        self.cardNumberViewModel.cardProcessing(cardNumber)
                                        return false
                                    }
                                    self.virtualCardViewModel.requestBalance(self.requireActivity(), cardId)
                                    return false
                                }
                                self.cardNumberViewModel.cardProcessing(cardNumber)
                                return false
                            }
                        } else {
                            // Empty or wrongly sized input shows the error, while a valid number
                            // clears it first through showCardNumberError(false).
                            self.showCardNumberError(true)
                            return false
                        }
                    }
                    return false
                }
                2 -> {
                    val self = fragment as EmailEditFragment
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Lowercasing uses the device locale before removeFormatChars runs, and
                        // the field is rewritten so that saveEmail reads the cleaned value the
                        // user now sees.
                        self.editEmail.setText(self.viewModel.removeFormatChars(self.editEmail.text.toString().lowercase(Locale.getDefault())))
                        try {
                            val imm = self.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(self.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) {
                        }
                        self.viewModel.saveEmail(self.editEmail.text.toString())
                    }
                    return false
                }
                3 -> {
                    val self = fragment as FavoriteCardBottomSheet
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The name is trimmed first, so an all-space name becomes empty and skips
                        // the character filter.
                        self.cardNameEditText.setText(self.cardNameEditText.text.toString().trim())
                        if (self.cardNameEditText.text.toString().isNotEmpty())
                            // Drops UTF-16 surrogate chars (both halves of characters outside the
                            // BMP, such as most emoji), combining marks and other symbols; "Home
                            // 🏠" becomes "Home " because the trim has already run.
                            self.cardNameEditText.setText(self.cardNameEditText.text.toString().filterNot {
                                it.category.value == CharCategory.SURROGATE.value ||
                                        it.category.value == CharCategory.NON_SPACING_MARK.value ||
                                        it.category.value == CharCategory.OTHER_SYMBOL.value
                            }.toCharArray().joinToString(separator = ""))
                        // The number passes when no length set is configured, when the number is
                        // empty, or when its whitespace-free length is in cardLengths.
                        if (self.cardLengths == null || self.cardNumberEditText.text.toString().isEmpty() || (self.cardNumberEditText.text.toString().isNotEmpty() && self.cardLengths!!.contains(self.cardNumberEditText.text.toString().replace(Pattern.compile("\\s+").toRegex(), "").length))) {
                            // An empty number still fails here, and outside edit mode a number
                            // that hasCardNumber already reports is rejected as a duplicate.
                            if (self.cardNumberEditText.text.toString().isNotEmpty() && (self.editMode || !self.hasCardNumber(self.cardNumberEditText.text.toString().replace(Pattern.compile("\\s+").toRegex(), "")))) {
                                // UiActionRunnable gets false on acceptance and true on each
                                // rejection path below.
                                self.requireActivity().runOnUiThread(UiActionRunnable(1, self, false))
                                // The name is null only when the field is empty and cardName is
                                // null or empty; when cardName exists, an empty field is passed as
                                // an empty string.
                                self.cardPickListener?.invoke(
                                    FavoriteCardItem(
                                        self.cardNumberEditText.text.toString()
                                            .replace(Pattern.compile("\\s+").toRegex(), ""),
                                        if (self.cardNameEditText.text.toString()
                                                .isEmpty() && self.cardName.isNullOrEmpty()
                                        ) null else self.cardNameEditText.text.toString(),
                                        self.selectedColor
                                    )
                                )
                                // should close dialog after success
                                self.dismiss()
                            } else {
                                self.requireActivity().runOnUiThread(UiActionRunnable(1, self, true))
                            }
                        } else {
                            self.requireActivity()
                                .runOnUiThread(UiActionRunnable(1, self, true))
                        }
                    }
                    return false
                }
                4 -> {
                    val self = fragment as NameFragment
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Both fields are cleaned and rewritten before saving, so save receives
                        // the rewritten text.
                        self.editFirstName.setText(self.viewModel.removeFormatChars(self.editFirstName.text.toString()))
                        self.editLastName.setText(self.viewModel.removeFormatChars(self.editLastName.text.toString()))
                        try {
                            val imm = self.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(self.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) {
                        }
                        self.viewModel.save(self.editFirstName.text.toString(), self.editLastName.text.toString())
                    }
                    return false
                }
                5 -> {
                    val self = fragment as SignupEmailFragment
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Logging.log("SignupEmail", "action done", false)
                        try {
                            val imm = self.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(self.requireActivity().currentFocus!!.windowToken, 0)
                        } catch (e: Exception) {
                        }
                        // The observer from a previous Done press is removed before a new one
                        // is registered, so isVerified keeps one observer from this handler.
                        signupObserver?.let { self.signupViewModel.isVerified.removeObserver(it) }
                        val observer = SignupEmailObserver(self, 12)
                        signupObserver = observer
                        // Binding to viewLifecycleOwner also drops the observer when the
                        // fragment's view is destroyed.
                        self.signupViewModel.isVerified.observe(
                            self.viewLifecycleOwner,
                            observer
                        )
                        Logging.log("SignupEmail", "to signup", false)
                        // The text comes from the view that fired the action, and the observer
                        // above is registered before submission so the verification result is
                        // observed.
                        self.signupViewModel.submitSignupFirstStep(textView.text.toString())
                    }
                    return false
                }
                6 -> {
                    val self = fragment as SignupProfileFragment
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The update runs in the fragment's lifecycleScope, so it is cancelled if
                        // the fragment is destroyed, and the handler returns false without waiting
                        // for it.
                        self.lifecycleScope.launch {
                            SignupProfileUpdateCoroutine(self)()
                        }
                    }
                    return false
                }
                else -> {
                    // Any caseId outside 0 to 6 lands here, including negative values, so fragment
                    // must then be a VirtualCardBottomSheet.
                    val self = fragment as VirtualCardBottomSheet
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Applies the same trim and character filter as case 3.
                        self.cardNameEditText.setText(self.cardNameEditText.text.toString().trim())
                        if (self.cardNameEditText.text.toString().isNotEmpty())
                            self.cardNameEditText.setText(self.cardNameEditText.text.toString().filterNot {
                                it.category.value == CharCategory.SURROGATE.value ||
                                        it.category.value == CharCategory.NON_SPACING_MARK.value ||
                                        it.category.value == CharCategory.OTHER_SYMBOL.value
                            }.toCharArray().concatToString())
                        // The callback gets vid paired with the cleaned name and the selected
                        // color, with an empty field giving "". Unlike case 3 there is no number
                        // check, and the sheet is dismissed even when resultCallback is null.
                        self.resultCallback?.invoke(
                            Pair(
                                self.vid,
                                VirtualCardVisualInfo(
                                    if (self.cardNameEditText.text.toString().isEmpty() && self.cardInfo.name.isNullOrEmpty()) "" else self.cardNameEditText.text.toString(),
                                    self.selectedColor
                                )
                            )
                        )
                        // should close dialog after success
                        self.dismiss()
                    }
                    return false
                }
            }
        }
    }
