/*
 * A custom snackbar content view that inflates its layout into itself and acts as the snackbar's
 * content callback, with empty in and out animations.
 */
package ru.cyvezo.transport.utils.snackbar

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.ContentViewCallback
import ru.cyvezo.transport.R

/**
 * Кастомный Snackbar XML-Layout[R.layout.bottom_snackbar_view]
 * */
class BottomSnackbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), ContentViewCallback {
	
    init {
        // Passing this view as the root attaches the inflated children directly to this constraint
        // layout.
        inflate(context, R.layout.bottom_snackbar_view, this)
    }
    
    // Анимация содержимого не выполняется
    override fun animateContentIn(delay: Int, duration: Int) {}
    override fun animateContentOut(delay: Int, duration: Int) {}
}
