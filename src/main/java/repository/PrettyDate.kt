package repository

import java.text.SimpleDateFormat
import java.util.Date

/** Formats stored epoch milliseconds with the given date pattern. */
internal fun Long.toPrettyDate(pattern: String): String = SimpleDateFormat(pattern).format(Date(this))
