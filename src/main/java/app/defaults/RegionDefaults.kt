/*
 * Exposes deprecated UTC time zone and ru-RU locale constants as Java static fields.
 */
@file:JvmName("RegionDefaults")

package app.defaults

import java.util.Locale
import java.util.TimeZone

@Deprecated("")
@JvmField
val utcTimeZone: TimeZone = TimeZone.getTimeZone("UTC")

@Deprecated("")
@JvmField
val russianLocale: Locale = Locale("ru", "RU")
