package app.prefs

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ru.ps55.omka.R

object PriceFormatter {

    /**
     * A price in kopecks as roubles with up to two decimals and a dot, followed by the rouble
     * sign: 12550 gives "125.5 ₽", the form the payment screens print.
     */
    fun formatPrice(context: Context, price: Int): String {
        val amountFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
        return amountFormat.format(price / 100.0f) + " \u20BD"
    }

    /** A card profile's validity period in months, in words: 12 gives "12 месяцев". */
    fun formatPeriod(context: Context, period: Int): String {
        return context.resources.getQuantityString(R.plurals.periodMonths, period, period)
    }
}
