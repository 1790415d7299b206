package androidx.activity

import android.content.Context
import app.util.AppHelpers

/** Extension forms of AppHelpers' language and hex helpers, as the widgets call them. */
fun Context.applyAppLanguage(): Context = AppHelpers.localizedContext(this)

fun getAppLanguage(): String = AppHelpers.appLanguage()

fun Int.toHexColor(): String = AppHelpers.hex(this)
