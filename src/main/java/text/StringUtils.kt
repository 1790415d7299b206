package text

/** String tests the payment and NFC screens use, with the stdlib's case rules. */
object StringUtils {

    fun contains(text: String?, part: String): Boolean {
        return text != null && text.contains(part)
    }

    fun matches(text: String?, part: String, ignoreCase: Boolean): Boolean {
        return text != null && text.contains(part, ignoreCase)
    }

    fun equals(first: String?, second: String?, ignoreCase: Boolean): Boolean {
        return first.equals(second, ignoreCase)
    }
}
