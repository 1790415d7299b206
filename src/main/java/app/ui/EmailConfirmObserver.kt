/*
 * Reacts to LiveData emissions for EmailEditConfirmFragment, and the constructor's kind chooses
 * which reaction runs. Kinds 3 and 4 expect an Int and a ViewModelException; every other kind
 * expects a Boolean. If the value is null or of another type, the cast throws. Each reaction
 * writes directly to the owner's views, its view model or its parent ProfileFragment. Kinds 2 and
 * 4 cast requireParentFragment() to ProfileFragment, so the owner must be hosted by one.
 */
package app.ui

import androidx.lifecycle.Observer
import app.coroutines.CoroutineUtils
import app.error.ViewModelException
import app.ui2.ProfileFragment
import ru.cyvezo.transport.App
import ru.ps55.omka.R
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The kinds are: 0 for code validity, 1 for button loading, 2 for parent loading, 3 for block
 * status and 4 for errors. Any other number handles an invalid code.
 */
class EmailConfirmObserver(
    val owner: EmailEditConfirmFragment,
    val kind: Int
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val valid = value as Boolean
                owner.apply {
                    // codeValid is recomputed from the code currently typed, whatever the emitted
                    // flag says. A null code gives false, because null?.length never equals 4.
                    viewModel.codeValid.value = codeInputView.getCode()?.length == 4
                    if (valid) {
                        // Confirmation runs only when the emitted flag is true. It is launched in
                        // the owner's scope and gets the coroutine scope itself as its third
                        // argument.
                        CoroutineUtils.launch(app.util.AppHelpers.scope(owner)) {
                            confirmEmailRoutine(owner.codeInputView.getCode(), owner.viewModel, this)
                        }
                    }
                }
            }

            1 -> {
                val loading = value as Boolean
                // Hidden while loading, as the fragment does; the next code change shows it again.
                if (loading) owner.buttonConfirm.visibility = android.view.View.INVISIBLE
            }

            2 -> {
                val loading = value as Boolean
                owner.run {
                    // Loading state is forwarded to the parent's spinner, so true starts it and
                    // false ends it.
                    if (loading) {
                        (owner.requireParentFragment() as ProfileFragment).loadingStart()
                    } else {
                        (owner.requireParentFragment() as ProfileFragment).loadingEnd()
                    }
                }
            }

            3 -> {
                val blockError = value as Int

                if (blockError in 100..199) {
                    // codes from 100 carry the block duration in minutes
                    val minutes = blockError - 100
                    // For example, a value of 130 adds 30 minutes to the current time, and that
                    // moment becomes the block end shown to the user.
                    val c = Calendar.getInstance()
                    c.add(Calendar.MINUTE, minutes)
                    // The pattern puts the day first, so a block ending on 5 March at 14:07
                    // reads 05.03.yyyy 14:07.
                    val blockUntil = SimpleDateFormat("dd.MM.yyyy HH:mm").format(c.time)
                    owner.descriptionStatusText.setText(
                        String.format(
                            owner.getString(R.string.signupConfirmTempBlocked), blockUntil
                        )
                    )
                    owner.buttonConfirm.visibility = android.view.View.INVISIBLE
                } else {
                    // Any code outside 100..199 clears the status text and leaves the button
                    // visibility as it is.
                    owner.descriptionStatusText.setText("")
                }
            }

            4 -> {
                val e = value as ViewModelException
                owner.run {
                    // Back navigation on the parent runs before the error is handled, and the
                    // error is handled in both cases.
                    if (e.onBack) {
                        (owner.requireParentFragment() as ProfileFragment).handleBack()
                    }
                    (requireParentFragment() as ProfileFragment).handleError(e.exception)
                }
            }

            else -> {
                val invalid = value as Boolean
                owner.run {
                    // A false flag changes nothing, so the error styling set here stays until
                    // other code resets it.
                    if (invalid) {
                        buttonConfirm.visibility = android.view.View.INVISIBLE
                        buttonConfirm.visibility = android.view.View.INVISIBLE
                        codeInputView.setUnderlineColor(
                            androidx.core.content.ContextCompat.getColor(
                                App.state.context, R.color.signupErrorTextColor
                            )
                        )
                        confirmStatus.text = getString(R.string.signupConfirmWrongCode)
                        app.util.ScreenHelpers.setTextColor(R.color.signupErrorTextColor, confirmStatus)
                        codeInputView.setError("  ")
                        descriptionStatusText.text =
                            getString(R.string.signupConfirmWrongCodeDescription)
                    }
                }
            }
        }
    }
}
