/*
 * Gathers unrelated helpers: shared empty arrays and constants, a checked shared-flow factory,
 * binary searches over sorted primitive arrays, a wrapper that collects handler exceptions,
 * AES-CBC encrypt and decrypt, color-swatch drawables, and color math that maps a lightness value
 * to an opaque gray. The swatch builders pick colors through favoriteColorIndex or
 * virtualCardColorIndex, which fall back to slot 0 for any missing or out-of-range index. They
 * read resources through App's context, so that context must exist before they run. The file-level
 * suppression lets the object reach kotlinx internals such as Symbol and SharedFlowImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")
package app.prefs

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RoundRectShape
import app.util.AppHelpers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.UndeliveredElementException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow
import ru.cyvezo.transport.App
import ru.ps55.omka.R

object ColorUtils {
    /**
     * Shared zero-length array, so callers that need an empty IntArray can reuse one instance
     * instead of allocating.
     */
    @JvmField
    val EMPTY_INT_ARRAY = IntArray(0)

    @JvmField
    val EMPTY_ARRAY = emptyArray<Any>()

    /**
     * Sentinel compared by identity to mark that no value is present, kept apart from a stored
     * null.
     */
    @JvmField
    val NO_VALUE = Symbol("NO_VALUE")

    @JvmField
    val RGB_TO_CONE_MATRIX = arrayOf(
        floatArrayOf(0.401288f, 0.650173f, -0.051461f),
        floatArrayOf(-0.250268f, 1.204414f, 0.045854f),
        floatArrayOf(-0.002079f, 0.048952f, 0.953127f)
    )

    @JvmField
    val CONE_TO_RGB_MATRIX = arrayOf(
        floatArrayOf(1.8620678f, -1.0112547f, 0.14918678f),
        floatArrayOf(0.38752654f, 0.62144744f, -0.00897398f),
        floatArrayOf(-0.0158415f, -0.03412294f, 1.0499644f)
    )

    /**
     * Reference white on a 0–100 scale; labToArgb multiplies its normalized X, Y and Z by these
     * entries before calling XYZToColor.
     */
    @JvmField
    val WHITE_POINT_D65 = floatArrayOf(95.047f, 100f, 108.883f)

    @JvmField
    val SRGB_TO_XYZ_MATRIX = arrayOf(
        floatArrayOf(0.41233894f, 0.35762063f, 0.18051042f),
        floatArrayOf(0.2126f, 0.7152f, 0.0722f),
        floatArrayOf(0.01932141f, 0.11916382f, 0.9503448f)
    )

    @JvmField
    val EMPTY_ELEMENT_ARRAY = emptyArray<kotlin.coroutines.CoroutineContext.Element>()

    /**
     * Both sizes must be non-negative. A non-SUSPEND overflow policy needs some buffer to drop
     * from. Example: replay 1, extra 0, DROP_OLDEST passes; replay 0, extra 0, DROP_LATEST throws
     * IllegalArgumentException.
     */
    fun <T> mutableSharedFlow(
        replay: Int,
        extraBufferCapacity: Int,
        onBufferOverflow: BufferOverflow
    ): kotlinx.coroutines.flow.MutableSharedFlow<T> {
        require(replay >= 0) { "replay cannot be negative, but was $replay" }
        require(extraBufferCapacity >= 0) { "extraBufferCapacity cannot be negative, but was $extraBufferCapacity" }
        require(replay > 0 || extraBufferCapacity > 0 || onBufferOverflow == BufferOverflow.SUSPEND) {
            "replay or extraBufferCapacity must be positive with non-default onBufferOverflow strategy $onBufferOverflow"
        }
        val totalCapacity = replay + extraBufferCapacity
        // The sum overflows for very large capacities
        val bufferCapacity = if (totalCapacity < 0) Int.MAX_VALUE else totalCapacity
        return kotlinx.coroutines.flow.SharedFlowImpl(replay, bufferCapacity, onBufferOverflow)
    }

    // Returns the index of the value, or the inverted insertion point when it is absent
    fun binarySearchInt(size: Int, value: Int, array: IntArray): Int {
        // Only the first size elements are searched, and they must be sorted ascending; with
        // duplicates any matching index may come back.
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            // ushr binds looser than +, so this is (lo + hi) ushr 1; the unsigned shift keeps mid
            // non-negative even if the sum overflows.
            val mid = lo + hi ushr 1
            val midVal = array[mid]
            when {
                midVal < value -> lo = mid + 1
                midVal > value -> hi = mid - 1
                else -> return mid
            }
        }
        // lo.inv() equals -(lo + 1), so a miss is always negative. Example: [2, 5, 9], value 6:
        // mid 1 (5 < 6) sets lo to 2, mid 2 (9 > 6) sets hi to 1, the loop ends, and -3 comes
        // back, meaning insert at 2.
        return lo.inv()
    }

    /**
     * Same search as binarySearchInt over the first size elements of a sorted LongArray, with the
     * same negative encoding for misses.
     */
    fun binarySearchLong(size: Int, value: Long, array: LongArray): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = lo + hi ushr 1
            val midVal = array[mid]
            when {
                midVal < value -> lo = mid + 1
                midVal > value -> hi = mid - 1
                else -> return mid
            }
        }
        return lo.inv()
    }

    /**
     * Runs the handler and folds any throwable into one exception; on success status comes back
     * unchanged, so callers can chain calls over several elements and throw the accumulated result
     * once.
     */
    fun callUndeliveredElementCatching(
        block: Function1<Any?, Unit>,
        value: Any?,
        status: UndeliveredElementException?
    ): UndeliveredElementException? {
        return try {
            block(value)
            status
        } catch (e: Throwable) {
            // A new wrapper is made when none exists yet or when the existing one already has this
            // same throwable as its cause; otherwise the throwable is added as suppressed to the
            // existing exception.
            if (status === null || status.cause === e) {
                UndeliveredElementException("Exception in undelivered element handler for $value", e)
            } else {
                status.addSuppressed(e)
                status
            }
        }
    }

    /**
     * Uses the provider registered as "SC", and getInstance throws if it is absent. The flag picks
     * only the padding: the key length (16, 24 or 32 bytes) sets the AES size, and iv must be 16
     * bytes. With NoPadding the data length must be a multiple of 16, or doFinal throws.
     */
    fun aesDecrypt(
        data: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        useAes256: Boolean
    ): ByteArray {
        val cipher = if (useAes256) {
            Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        } else {
            Cipher.getInstance("AES/CBC/NoPadding", "SC")
        }
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Counterpart of aesDecrypt in encrypt mode; PKCS7Padding pads up to the next 16-byte
     * multiple, so 20 bytes in gives 32 out.
     */
    fun aesEncrypt(
        data: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        useAes256: Boolean
    ): ByteArray {
        val cipher = if (useAes256) {
            Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        } else {
            Cipher.getInstance("AES/CBC/NoPadding", "SC")
        }
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * The index passes through favoriteColorIndex, so null or out-of-range values give the first
     * color instead of throwing.
     */
    fun createFavoriteColorDrawable(index: Int?): ShapeDrawable {
        val shapeDrawable = ShapeDrawable(OvalShape())
        val colors = App.getContext().resources.getIntArray(R.array.favorite_colors)
        val selectedIndex = favoriteColorIndex(index)
        shapeDrawable.apply {
            // A 1×1 pixel intrinsic size gives the oval a nonzero natural size; the bounds its
            // host sets decide how large it is drawn.
            intrinsicHeight = 1
            intrinsicWidth = 1
            paint.color = colors[selectedIndex]
        }
        return shapeDrawable
    }

    /**
     * Same oval, colored from virtual_card_colors through virtualCardColorIndex.
     */
    fun createVirtualCardColorDrawable(index: Int?): ShapeDrawable {
        val shapeDrawable = ShapeDrawable(OvalShape())
        val colors = App.getContext().resources.getIntArray(R.array.virtual_card_colors)
        val selectedIndex = virtualCardColorIndex(index)
        shapeDrawable.apply {
            intrinsicHeight = 1
            intrinsicWidth = 1
            paint.color = colors[selectedIndex]
        }
        return shapeDrawable
    }

    fun createRoundedFavoriteColorDrawable(index: Int?): ShapeDrawable {
        val dp10 = AppHelpers.dp(10).toFloat()
        val dp50 = AppHelpers.dp(50).toFloat()

        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left: 10 dp on
        // the left corners and 50 dp on the right. Null inset and inner radii give a solid filled
        // shape.
        val shapeDrawable = ShapeDrawable(
            RoundRectShape(
                floatArrayOf(dp10, dp10, dp50, dp50, dp50, dp50, dp10, dp10),
                null,
                null
            )
        )

        val colors = App.getContext().resources.getIntArray(R.array.favorite_colors)
        val selectedIndex = favoriteColorIndex(index)

        shapeDrawable.apply {
            paint.color = colors[selectedIndex]
        }

        return shapeDrawable
    }

    fun createRoundedHexColorDrawable(colorString: String): ShapeDrawable {
        // A bare hex such as "FF8800" becomes "#FF8800"; Color.parseColor throws
        // IllegalArgumentException for text it cannot parse.
        val hexColor = if (colorString.startsWith("#")) colorString else "#$colorString"
        val color = Color.parseColor(hexColor)
        val dp10 = AppHelpers.dp(10).toFloat()
        val dp50 = AppHelpers.dp(50).toFloat()
        val shapeDrawable = ShapeDrawable(
            RoundRectShape(
                floatArrayOf(dp10, dp10, dp50, dp50, dp50, dp50, dp10, dp10),
                null,
                null
            )
        )
        val colors = App.getContext().resources.getIntArray(R.array.virtual_card_colors)
        shapeDrawable.apply {
            paint.color = color
        }

        return shapeDrawable
    }

    fun createRoundedVirtualCardColorDrawable(index: Int?): ShapeDrawable {
        val dp10 = AppHelpers.dp(10).toFloat()
        val dp50 = AppHelpers.dp(50).toFloat()
        val shapeDrawable = ShapeDrawable(
            RoundRectShape(
                floatArrayOf(dp10, dp10, dp50, dp50, dp50, dp50, dp10, dp10),
                null,
                null
            )
        )

        val colors = App.getContext().resources.getIntArray(R.array.virtual_card_colors)
        val selectedIndex = virtualCardColorIndex(index)
        shapeDrawable.apply {
            paint.color = colors[selectedIndex]
        }

        return shapeDrawable
    }

    /**
     * Slot 0 is the fallback: the index is returned only when it lies in 1 until size. Example
     * with 8 colors: 3 stays 3, while null, 0, -1 or 8 all give 0.
     */
    fun favoriteColorIndex(index: Int?): Int {
        val size = App.getContext().resources.getIntArray(R.array.favorite_colors).size
        return if (index?.let { it > 0 && it < size } == true) {
            index
        } else {
            0
        }
    }

    fun virtualCardColorIndex(index: Int?): Int {
        val size = App.getContext().resources.getIntArray(R.array.virtual_card_colors).size
        // Same rule as favoriteColorIndex, written with takeIf.
        return index?.takeIf { it in 1 until size } ?: 0
    }

    /**
     * fx, fy and fz are identical, so X, Y and Z differ only by the white-point factors and the
     * result is a neutral gray. Example L = 50: f = 66/116 ≈ 0.569, cube ≈ 0.184, so Y ≈ 18.42, X
     * ≈ 17.51 and Z ≈ 20.06.
     */
    fun labToArgb(L: Float): Int {
        // Values outside 1..99 give opaque black or white before any math runs.
        if (L < 1f) return 0xFF000000.toInt()
        if (L > 99f) return 0xFFFFFFFF.toInt()

        val fy = (L + 16f) / 116f
        // y chooses between the cube and the linear segment by testing L itself, while x and z
        // test the cubed value.
        val y = if (L > 8f) fy * fy * fy else L / 903.2963f
        val fx = (L + 16f) / 116f
        val x = if (fx * fx * fx > 0.008856452f) fx * fx * fx else (fx * 116f - 16f) / 903.2963f
        val fz = (L + 16f) / 116f
        val z = if (fz * fz * fz > 0.008856452f) fz * fz * fz else (fz * 116f - 16f) / 903.2963f

        val X = x * WHITE_POINT_D65[0]
        val Y = y * WHITE_POINT_D65[1]
        val Z = z * WHITE_POINT_D65[2]

        // XYZToColor takes X, Y and Z on the 0–100 scale set by WHITE_POINT_D65 and returns an
        // opaque ARGB int.
        return androidx.core.graphics.ColorUtils.XYZToColor(X.toDouble(), Y.toDouble(), Z.toDouble())
    }

    /**
     * Turns an 8-bit channel into linear light as a percentage: low values take the linear
     * segment, the rest the 2.4 power curve. Example: 0 gives 0, 255 gives 100, 128 gives about
     * 21.6.
     */
    fun channelToLinearPercent(c: Int): Float {
        val normalized = c / 255f
        val linear = if (normalized <= 0.04045f) {
            normalized / 12.92f
        } else {
            ((normalized + 0.055f) / 1.055f).pow(2.4f)
        }
        return linear * 100f
    }

    // Relative luminance for L* = 50
    fun mediumGrayLuminance(): Float {
        // Computed in double and then narrowed: (66/116)³ ≈ 0.1842, so the result is about 18.42,
        // the same Y that labToArgb produces for L = 50.
        val linear = ((50f + 16.0) / 116.0).pow(3.0).toFloat()
        return linear * 100f
    }
}
