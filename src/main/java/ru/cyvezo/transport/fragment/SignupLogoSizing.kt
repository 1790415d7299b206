package ru.cyvezo.transport.fragment

import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import androidx.lifecycle.MutableLiveData

/**
 * Shared by the signup steps: while the soft keyboard covers more than 15% of the screen the logo
 * and the description guideline move to half their default percents and the form scrolls to its
 * end; when it closes the defaults are back. Values are only set when they change, so the layout
 * pass this triggers does not loop.
 */
internal fun resizeSignupLogo(
    logo: ImageView,
    root: View,
    scrollView: ScrollView,
    logoScaleSmall: MutableLiveData<Float>,
    logoScaleLarge: MutableLiveData<Float>
) {
    val frame = Rect()
    root.getWindowVisibleDisplayFrame(frame)
    val screenHeight = root.rootView.height
    val keyboardShown = screenHeight - frame.bottom > screenHeight * 0.15
    val small = if (keyboardShown) DEFAULT_LOGO_SCALE_SMALL / 2 else DEFAULT_LOGO_SCALE_SMALL
    val large = if (keyboardShown) DEFAULT_LOGO_SCALE_LARGE / 2 else DEFAULT_LOGO_SCALE_LARGE
    if (logoScaleSmall.value != small) logoScaleSmall.value = small
    if (logoScaleLarge.value != large) {
        logoScaleLarge.value = large
        if (keyboardShown) scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}

internal const val DEFAULT_LOGO_SCALE_SMALL = 0.3f
internal const val DEFAULT_LOGO_SCALE_LARGE = 0.4f
