package app.ui

import ru.ps55.omka.R
import ui.FeedbackFragment

class ShowNumberErrorCoroutine(
    private val fragment: FeedbackFragment,
    private val show: Boolean,
) {
	fun invokeSuspend() {
        // With listed valid lengths, they are joined into the length message; for example 16 and
        // 19 become "16, 19", then ", " is replaced by the localized "or" word: "16 or 19".
        val t: CharSequence =
            if (fragment.viewModel.allowedLengths.isNotEmpty()) {
                fragment.getString(R.string.numberLengthError)
                    .format(
                        fragment.viewModel.allowedLengths
                            .joinToString(", ")
                            .trim()
                            .replace(", ", " " + fragment.getString(R.string.or).trim() + " ")
                            .trim()
                    )
            } else {
                fragment.getString(R.string.numberEmptyError)
            }

        // Text and enabled state are set together so hiding also removes the space the error took.
        fragment.cardNumberLayout.setError(if (show) t else null)
        fragment.cardNumberLayout.setErrorEnabled(show)
    }
}
