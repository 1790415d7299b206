/*
 * A Runnable that applies one deferred UI change; branch selects the screen and target is cast to
 * the matching type. Branch 0 slides the operation notification in or out on NewMainActivity.
 * Branch 1 sets or clears the card number error on FavoriteCardBottomSheet. Branch 2 and the else
 * path hide a warning and may show the balance button on NfcReadFragment or VirtualCardFragment2.
 * visible gives the direction of each change. Any branch value other than 0, 1 and 2 treats target
 * as VirtualCardFragment2, and a mismatched target throws at the cast, which sits outside the try
 * blocks.
 */
package app.ui2

import android.view.View
import androidx.transition.Slide
import androidx.transition.TransitionManager
import app.ui.FavoriteCardBottomSheet
import app.ui.NfcReadFragment
import app.ui.VirtualCardFragment2
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.ps55.omka.R
import java.util.regex.Pattern

// branch selects which screen's UI update is run
class UiActionRunnable(
    private val branch: Int,
    private val target: Any,
    private val visible: Boolean
) : Runnable {
    override fun run() {
        when (branch) {
            0 -> {
                val activity = target as NewMainActivity
                try {
                    // beginDelayedTransition must run before the visibility change, so the 600 ms
                    // slide animates that change on the notification alone.
                    val transition = Slide(0)
                    transition.setDuration(600L)
                    transition.addTarget(activity.operationNotification)
                    TransitionManager.beginDelayedTransition(activity.root, transition)
                    activity.operationNotification.visibility =
                        if (visible) View.VISIBLE else View.GONE
                } catch (e: Exception) {
                }
            }

            1 -> {
                val sheet = target as FavoriteCardBottomSheet
                val text: String
                // The duplicate check applies only outside edit mode and with non-empty input;
                // whitespace is stripped first, so "1234 5678" is looked up as "12345678".
                if (!sheet.editMode && sheet.cardNumberEditText.text.toString().isNotEmpty()) {
                    val cardNumber = Pattern.compile("\\s+")
                        .matcher(sheet.cardNumberEditText.text.toString()).replaceAll("")
                    text = if (sheet.hasCardNumber(cardNumber)) {
                        sheet.getString(R.string.numberAlwaysPresentError)
                    } else {
                        val cardLengths = sheet.cardLengths
                        if (cardLengths != null && cardLengths.isNotEmpty()) {
                            // Lengths [16, 19] join as "16, 19", then each comma and its space
                            // become the trimmed "or" word with a space on each side, giving
                            // "16 or 19"-style text for the format.
                            java.lang.String.format(
                                sheet.getString(R.string.numberLengthError),
                                cardLengths.joinToString(", ").trim()
                                    .replace(", ", " " + sheet.getString(R.string.or).trim() + " ")
                                    .trim()
                            )
                        } else {
                            // With no known lengths, the empty-number message is used.
                            sheet.getString(R.string.numberEmptyError)
                        }
                    }
                } else {
                    // In edit mode or with empty input no duplicate lookup is made, and the
                    // message depends only on cardLengths.
                    val cardLengths = sheet.cardLengths
                    text = if (cardLengths != null && cardLengths.isNotEmpty()) {
                        java.lang.String.format(
                            sheet.getString(R.string.numberLengthError),
                            cardLengths.joinToString(", ").trim()
                                .replace(", ", " " + sheet.getString(R.string.or).trim() + " ")
                                .trim()
                        )
                    } else {
                        sheet.getString(R.string.numberEmptyError)
                    }
                }
                // The text is built even when visible is false; in that case the error is cleared
                // and disabled instead.
                sheet.cardNumberInputLayout.error = if (visible) text else null
                sheet.cardNumberInputLayout.isErrorEnabled = visible
            }

            2 -> {
                val fragment = target as NfcReadFragment
                try {
                    // Only warning states 4 and 2 are acted on: the warning is hidden and the
                    // state set to 2, so running again hides it again, while any other state is
                    // left untouched.
                    if (fragment.warningCurrentState == 4 || fragment.warningCurrentState == 2) {
                        fragment.warningBox?.visibility = View.GONE
                        fragment.warningCurrentState = 2

                        if (visible) {
                            // The button is shown only when visible is true and the server flag is
                            // set; a false visible never hides it here.
                            if (App.isServerAvailable) {
                                fragment.buttonBalance.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

            else -> {
                // Same logic as branch 2, using VirtualCardFragment2's warningState and
                // warningContainer.
                val fragment = target as VirtualCardFragment2
                try {
                    if (fragment.warningState == 4 || fragment.warningState == 2) {
                        fragment.warningContainer?.visibility = View.GONE
                        fragment.warningState = 2

                        if (visible) {
                            if (App.isServerAvailable) {
                                fragment.buttonBalance.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
