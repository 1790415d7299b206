/*
 * Draws a single arc in a square box centred within the padding, for a default size of 40dp. While
 * spinning, each onDraw advances the start angle and asks for another frame, so the arc turns
 * until stopSpinning; no timer or animator is involved. setSpinningBarLength and the spin calls
 * redraw at once, while setSpinSpeed only affects later frames.
 */
package ru.cyvezo.transport.utils.circleProgressView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import ru.ps55.omka.R

/**
 * Indeterminate progress ring: an arc of spinningBarLength degrees that turns spinSpeed degrees
 * per frame while spinning.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var spinningBarLength = 42f
    private var spinSpeed = 2.8f
    private var spinning = false
    private var angle = 0f
    private val bounds = RectF()
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // 3dp stroke, converted to pixels for the current display density.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        color = ContextCompat.getColor(context, R.color.inputFieldHightlightColor)
    }

    fun setSpinningBarLength(length: Float) {
        spinningBarLength = length
        invalidate()
    }

    fun setSpinSpeed(speed: Float) {
        // There is no invalidate here: the new speed takes effect on the next frame of an active
        // spin.
        spinSpeed = speed
    }

    fun spin() {
        spinning = true
        invalidate()
    }

    fun stopSpinning() {
        spinning = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 40dp is only the requested size; resolveSize keeps it under an AT_MOST limit and gives
        // way to an EXACTLY spec.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring uses the shorter side of the padded area, so a non-square view still draws a
        // circle, centred along the longer side.
        val diameter = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (diameter <= 0f) return
        // Half the stroke width is inset on every side so the stroke is not clipped at the edges.
        val inset = barPaint.strokeWidth / 2
        val left = paddingLeft + (width - paddingLeft - paddingRight - diameter) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - diameter) / 2
        bounds.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset)
        // Subtracting 90 degrees starts angle 0 at the top of the circle instead of at the right.
        canvas.drawArc(bounds, angle - 90f, spinningBarLength, false, barPaint)
        if (spinning) {
            // The modulo keeps the angle within a turn: at 2.8 degrees per frame, 358.4 plus 2.8
            // becomes about 1.2.
            angle = (angle + spinSpeed) % 360f
            postInvalidateOnAnimation()
        }
    }
}
