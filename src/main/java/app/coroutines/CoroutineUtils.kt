package app.coroutines

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object CoroutineUtils {

    fun launch(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block)

    /** Runs the block on the calling thread's event loop and waits for its result. */
    fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.runBlocking(block = block)

    fun isActive(context: CoroutineContext): Boolean = context.isActive

    suspend fun delay(timeMillis: Long) {
        kotlinx.coroutines.delay(timeMillis)
    }

    /** Runs a suspending step and returns its result. */
    suspend fun <T> runSuspend(block: suspend () -> T): T = block()

    /** A shared flow with this replay, overflow policy and extra buffer; a negative size throws. */
    fun createSharedFlow(replay: Int, onBufferOverflow: BufferOverflow, extraBufferCapacity: Int): MutableSharedFlow<Any?> =
        MutableSharedFlow(replay, extraBufferCapacity, onBufferOverflow)

    fun createScope(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    fun cancelScope(scope: CoroutineScope) {
        scope.cancel()
    }

    /** A copy of the bitmap with its corners rounded by the given radii, in px. */
    fun roundCornersXY(bitmap: Bitmap, radiusX: Int, radiusY: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawRoundRect(
            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
            radiusX.toFloat(), radiusY.toFloat(), paint
        )
        return result
    }

    /** A copy of the bitmap painted in the given colour wherever it is not transparent. */
    fun tintBitmap(bitmap: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }
}
