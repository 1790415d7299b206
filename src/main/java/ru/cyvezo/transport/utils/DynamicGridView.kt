package ru.cyvezo.transport.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/**
 * A grid that grows to show all of its items instead of scrolling, so it can sit inside a
 * scrolling screen.
 */
class DynamicGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest height a measure spec can carry, offered as a limit so every row is measured.
        val expandSpec = View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
