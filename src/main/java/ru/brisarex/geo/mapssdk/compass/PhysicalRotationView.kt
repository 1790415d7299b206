/*
 * Image view that turns toward a target angle like a damped pendulum instead of jumping to it.
 * rotationUpdate sets the target angle0 and either snaps every angle to it or turns animation on.
 * While animation is on, each onDraw runs one finite-difference step over the last two angles and
 * timestamps, applies the result as the view rotation, and invalidates again until a step moves
 * less than the draw threshold. The motion state is parcelled so animation resumes after the view
 * is recreated.
 */
package ru.brisarex.geo.mapssdk.compass

import android.content.Context
import android.graphics.Canvas
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

class PhysicalRotationView : AppCompatImageView {
    var animationOn = false
    /**
     * Angle applied by the last accepted step; each new step is compared with it to decide whether
     * animation continues.
     */
    var angleLastDrawn = 0f
    /**
     * angle0 is the target, angle1 the current angle and angle2 the one before it, in degrees; the
     * step needs both past angles to estimate velocity.
     */
    var angle0 = 0f
    var angle1 = 0f
    var angle2 = 0f

    /**
     * Coefficients of the step: inertia weighs the previous motion, alphaExt damps towards the
     * current angle, and mB scales the pull toward the target.
     */
    var inertiaMoment = INERTIA_MOMENT_DEFAULT
    var alphaExt = ALPHA_DEFAULT
    var mB = MB_DEFAULT

    /**
     * Millisecond timestamps of the latest and previous steps, matching angle1 and angle2.
     */
    var time1 = 0L
    var time2 = 0L


    constructor(context: Context) : super(context)
    constructor(context: Context, set: AttributeSet?) : super(context, set)
    constructor(context: Context, attrs: AttributeSet, i: Int) : super(context, attrs, i)


    // Advances the damped rotation of angle1 towards angle0; returns true when the
    // new angle differs enough from the last drawn one to be redrawn.
    private fun angleRecalculate(time: Long): Boolean {
        // An equal timestamp would make dt1 zero and divide by zero below.
        if (time == time1) return false

        var dt1 = (time - time1) / 1000f
        if (dt1 > TIME_DELTA_THRESHOLD) {
            // Moves time1 to 0.25 s before the current time, matching the capped step.
            time1 = time - (TIME_DELTA_THRESHOLD * 1000).roundToLong()
            dt1 = TIME_DELTA_THRESHOLD
        }

        var dt2 = (time1 - time2) / 1000f
        // The previous interval is capped too, so after a long pause the inertia term m1 does not
        // shrink toward nothing.
        if (dt2 > TIME_DELTA_THRESHOLD) dt2 = TIME_DELTA_THRESHOLD

        time2 = time1
        time1 = time

        // Example with defaults and dt1 = dt2 = 0.016 s: m1 = 0.1/0.016/0.016 ≈ 390.6 and m2 =
        // 10/0.016 = 625.
        val m1 = inertiaMoment / dt1 / dt2
        val m2 = alphaExt / dt1
        val m = mB

        // sin(a0)cos(a1) − sin(a1)cos(a0) equals sin(angle0 − angle1), so the pull is zero at a 0
        // or 180 degree difference. Example: angle1 = angle2 = 0, angle0 = 90, with the m values
        // above: 1000/(390.6 + 625) ≈ 0.98 degrees.
        val newAngle = (m2 * angle1 + (2 * angle1 - angle2) * m1 + m * (sin(Math.toRadians(angle0.toDouble()))
                * cos(Math.toRadians(angle1.toDouble()))
                - sin(Math.toRadians(angle1.toDouble()))
                * cos(Math.toRadians(angle0.toDouble())))
                .toFloat()) / (m1 + m2)

        angle2 = angle1
        angle1 = newAngle

        // A change below 0.01 degrees reports no redraw, which onDraw treats as the end of the
        // animation.
        return if (abs(angleLastDrawn - newAngle) < ANGLE_DELTA_THRESHOLD) false
        else {
            angleLastDrawn = newAngle
            true
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the invalidate loop in onDraw once the view leaves the window.
        animationOn = false
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // When not animating, the rotation is just reapplied. When animating, a step too small to
        // draw ends the animation instead.
        if (!animationOn || angleRecalculate(System.currentTimeMillis()))
                rotation = angle1
        else
                animationOn = false

        super.onDraw(canvas)
        // Requesting another draw while animating makes each frame run the next step.
        if (animationOn) invalidate()
    }

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        // The cast expects the state produced by onSaveInstanceState below.
        val state = parcelable as RotationState

        super.onRestoreInstanceState(state.superState)

        time1 = state.time1
        time2 = state.time2
        angle0 = state.angle0
        angle1 = state.angle1
        angle2 = state.angle2
        angleLastDrawn = state.angleLastDrawn
        animationOn = state.animationOn
    }

    override fun onSaveInstanceState(): Parcelable = RotationState(
            super.onSaveInstanceState(),
            time1 = time1,
            time2 = time2,
            angle1 = angle1,
            angle2 = angle2,
            angle0 = angle0,
            angleLastDrawn = angleLastDrawn,
            animationOn = animationOn
    )

    fun rotationUpdate(angle: Float, animate: Boolean) {
        // An animated update always turns animation on, but moves the target only when it changes
        // by more than the threshold.
        animationOn = if (animate) {
            if (abs(angle0 - angle) > ANGLE_DELTA_THRESHOLD) {
                angle0 = angle
                invalidate()
            }
            true
        } else {
            // Equal past angles leave no velocity, so a later animated update starts from rest.
            angle1 = angle
            angle2 = angle
            angle0 = angle
            angleLastDrawn = angle
            invalidate()

            false
        }
    }

    fun setPhysical(inertiaMoment: Float, alphaExt: Float, restoringCoefficient: Float) {
        // Negative values fall back to the defaults; zero is kept.
        this.inertiaMoment = if (inertiaMoment >= 0) inertiaMoment else INERTIA_MOMENT_DEFAULT
        this.alphaExt = if (alphaExt >= 0) alphaExt else ALPHA_DEFAULT
        this.mB = if (restoringCoefficient >= 0) restoringCoefficient else MB_DEFAULT
    }

    data class RotationState(
            val outState: Parcelable?,
            val time1: Long,
            val time2: Long,
            val angle1: Float,
            val angle2: Float,
            val angle0: Float,
            val angleLastDrawn: Float,
            val animationOn: Boolean
    ) : BaseSavedState(outState) {
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.apply {
                // Write order must match the read order in RotationStateCreator.
                writeParcelable(outState, flags)
                writeLong(time1)
                writeLong(time2)
                writeFloat(angle1)
                writeFloat(angle2)
                writeFloat(angle0)
                writeFloat(angleLastDrawn)
                // The boolean travels as 1 or 0 and is read back as non-zero.
                writeInt(if (animationOn) 1 else 0)
            }
        }

        override fun describeContents(): Int = 0

        class RotationStateCreator : Parcelable.Creator<RotationState> {
            override fun createFromParcel(parcel: Parcel) = RotationState(
                    outState = parcel.readParcelable(RotationState::class.java.classLoader),
                    time1 = parcel.readLong(),
                    time2 = parcel.readLong(),
                    angle1 = parcel.readFloat(),
                    angle2 = parcel.readFloat(),
                    angle0 = parcel.readFloat(),
                    angleLastDrawn = parcel.readFloat(),
                    animationOn = parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<RotationState?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<RotationState> = RotationStateCreator()
        }
    }

    companion object {
        const val INERTIA_MOMENT_DEFAULT = 0.1f
        const val ALPHA_DEFAULT = 10f
        const val MB_DEFAULT = 1000f
        const val ANGLE_DELTA_THRESHOLD = 0.01f
        /**
         * Caps each time step at 0.25 s, so a long gap between frames does not produce one huge
         * jump.
         */
        const val TIME_DELTA_THRESHOLD = 0.25f
    }
}
