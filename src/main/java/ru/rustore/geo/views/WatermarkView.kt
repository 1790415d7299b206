/*
 * Shows a fixed watermark image sized to its content and raised by the shared view elevation
 * dimension, with all setup done once in the constructor.
 */
package ru.rustore.geo.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import ru.rustore.geo.R

class WatermarkView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    init {
        val typedAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.MapView, 0, 0)
        typedAttributes.recycle()

        setImageResource(R.drawable.ic_watermark)
        // Wrap-content on both axes lets the drawable's own size decide the view's size.
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        elevation = resources.getDimension(R.dimen.view_elevation)
        setLayoutParams(layoutParams)
    }
}
