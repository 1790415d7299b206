package app.prefs

import ru.ps55.omka.R

object CardBrandResolver {

    /**
     * The brand icon for a card number or masked number (e.g. "220012******3456"), from its first
     * digits: 2200–2204 Mir, 51–55 and 2221–2720 Mastercard, 4 Visa; 0 when no brand matches.
     */
    fun getIconRes(number: String?): Int {
        val digits = number?.takeWhile { it.isDigit() } ?: return 0
        val prefix4 = digits.take(4).toIntOrNull() ?: return 0
        val prefix2 = digits.take(2).toInt()
        return when {
            digits.length >= 4 && prefix4 in 2200..2204 -> R.drawable.ic_paymethod_mir
            prefix2 in 51..55 || (digits.length >= 4 && prefix4 in 2221..2720) -> R.drawable.ic_paymethod_mastercard
            digits.startsWith("4") -> R.drawable.ic_paymethod_visa
            else -> 0
        }
    }
}
