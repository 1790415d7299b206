package app.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlin.math.roundToInt
import ru.cyvezo.transport.App

/**
 * The app's small shared helpers (units, hex, language, review status).
 */
object AppHelpers {

    /** Set once a card write succeeded in this process; the review prompt waits for it. */
    @JvmField
    var cardWritten = false

    /** dp to px with the device density. */
    fun dp(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).roundToInt()
    }

    /** Upper-case hex, at least two digits: 5 gives "05", an ARGB colour gives "FF2196F3". */
    fun hex(value: Int): String {
        return String.format("%02X", value)
    }

    /** The app's UI language ("settings"/"language"). */
    fun appLanguage(): String {
        return language(App.getContext())
    }

    fun scope(owner: LifecycleOwner): LifecycleCoroutineScope {
        return owner.lifecycleScope
    }

    fun bitmap(drawable: Drawable): Bitmap {
        return drawable.toBitmap()
    }

    /**
     * Makes the app language the default locale and returns a context whose resources use it.
     */
    fun localizedContext(context: Context): Context {
        val locale = Locale(language(context))
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }

    /** Stores the app language; it takes effect for contexts wrapped by localizedContext() from now on. */
    fun setAppLanguage(context: Context, language: String) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("language", language)
            .commit()
        Locale.setDefault(Locale(language))
    }

    /**
     * Records that the review prompt was answered: each answer counts and stamps the time, and
     * agreeing (viewed) stops it for good. NewMainActivity reads these keys before asking again.
     */
    fun recordReviewAnswer(viewed: Boolean) {
        val prefs = App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (viewed) {
            editor.putBoolean("viewed-before", true)
        }
        editor.putInt("question-count", prefs.getInt("question-count", 0) + 1)
        editor.putLong("question-last-time", System.currentTimeMillis())
        editor.commit()
    }

    /** A stored choice, else the device language when it is Russian, else English. */
    private fun language(context: Context): String {
        val stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("language", null)
        if (!stored.isNullOrEmpty()) {
            return stored
        }
        return if (Locale.getDefault().language == "ru") "ru" else "en"
    }
}
