package androidx.activity

import android.content.Context

/** Extension forms of j_2's language and hex helpers, as the widgets call them. */
fun Context.applyAppLanguage(): Context = j_2.s(this)

fun getAppLanguage(): String = j_2.m()

fun Int.toHexColor(): String = j_2.y(this)
